/*
 * Stores operations recorded against a vehicle as rows of the ActiveAndroid table Operation. Each
 * row carries the vehicle id, a server id, price, date, mileage and category, plus int flags for
 * sync state, deletion, a full marker and a km marker. Public constants repeat the column names so
 * other code can refer to them. Several constructors fill these fields from different sets of
 * arguments, each putting fixed defaults in the fields it does not take. copy() moves every column
 * value from another operation into this one.
 */
package com.norlano.totalcarcare.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * ActiveAndroid table for one operation on a vehicle.
 */
@Table(name = "Operation")
public class Operation extends Model {
    public static final String OPERATION_VEHICLE = "id_vehicle_operation";
    public static final String OPERATION_TYPE = "type";
    public static final String OPERATION_DATE = "date";
    public static final String OPERATION_RATE = "rate";
    public static final String OPERATION_STATION = "station";
    public static final String OPERATION_PRICE = "price";
    public static final String OPERATION_MILAGE = "milage";
    public static final String OPERATION_FULL = "full";
    public static final String OPERATION_IS_KM = "iskm";
    public static final String OPERATION_DELETED = "deleted";
    public static final String OPERATION_SYNCHRONIZED = "synchronized";
    public static final String OPERATION_ID_IN_SERVER = "id_server";
    public static final String OPERATION_COMMENT = "comment";
    public static final String OPERATION_CATEGORY  = "operation_category";

    @Column(name = "comment")
    private String comment ;
    @Column(name = "type")
    private String type;
    @Column(name = "date")
    private String date ; // yyyy-MM-dd
    @Column(name = "rate")
    private int rate;
    @Column(name ="station")
    private String station;
    @Column(name ="price")
    private double price;
    @Column(name ="id_vehicle_operation")
    private int vehicule_id;
    @Column(name ="id_server")
    private int id_server ;
    @Column(name = "synchronized")
    private int synchronised ;
    @Column(name = "deleted")
    private int deleted ;
    @Column(name = "milage")
    private long milage ;
    @Column(name = "operation_category")
    private long operation_category ;
    @Column(name = "full")
    private int full ;
    @Column(name = "iskm")
    private int iskm ;





    /**
     * No-argument constructor that ActiveAndroid needs to rebuild rows read from the table.
     */
    public Operation() {
        super();
    }

    /**
     * Short form for an operation that has only a price. The first argument is stored as the
     * comment, not the type. The type is fixed to "D", the station to "1000", and rate, milage,
     * full and iskm to 0. The date field ends up holding the date argument.
     */
    public Operation(String type,double price, int vehicule_id, int id_server, int synchronised, int deleted,int operation_category,String date) {
        this.comment = type;
        this.type = "D";
        this.date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        this.rate = 0;
        this.station = "1000";
        this.price= price;
        this.vehicule_id = vehicule_id;
        this.id_server = id_server;
        this.synchronised = synchronised;
        this.deleted = deleted;
        this.milage = 0;
        this.operation_category = operation_category;
        this.full= 0;
        this.iskm = 0;
        this.date = date;
    }

    /**
     * Takes a station, mileage and full flag from the caller, but fixes rate and iskm to 0.
     */
    public Operation(String comment, String type, String date, String station, double price, int vehicule_id, int id_server, int synchronised, int deleted, long milage, int full, int operation_category) {
        this.comment = comment;
        this.type = type;
        this.date = date;
        this.rate = 0;
        this.station = station;
        this.price = price;
        this.vehicule_id = vehicule_id;
        this.id_server = id_server;
        this.synchronised = synchronised;
        this.deleted = deleted;
        this.milage = milage;
        this.operation_category = operation_category;
        this.full = full;
        this.iskm = 0;
    }

    /**
     * Takes comment, type and date from the caller but no station or mileage. The station becomes
     * "1000", and rate, milage, full and iskm become 0.
     */
    public Operation(String comment, String type, String date, String station, double price, int vehicule_id, int id_server, int synchronised, int deleted,int operation_category) {
        this.comment = comment;
        this.type = type;
        this.date = date;
        this.station = "1000";
        this.price= price;
        this.rate = 0;
        this.vehicule_id = vehicule_id;
        this.id_server = id_server;
        this.synchronised = synchronised;
        this.deleted = deleted;
        this.milage = 0;
        this.operation_category = operation_category;
        this.full= 0;
        this.iskm = 0;
    }

    /**
     * The only constructor that takes rate and iskm from the caller. It never assigns full, so
     * full keeps the int default 0.
     */
    public Operation(String comment, String type, String date, int rate, String station, double price, int vehicule_id, int id_server, int synchronised, int deleted, long milage, int iskm, int operation_category) {
        this.comment = comment;
        this.type = type;
        this.date = date;
        this.rate = rate;
        this.station = station;
        this.price = price;
        this.vehicule_id = vehicule_id;
        this.id_server = id_server;
        this.synchronised = synchronised;
        this.deleted = deleted;
        this.milage = milage;
        this.operation_category = operation_category;
        this.iskm = iskm;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getRate() {
        return rate;
    }

    public void setRate(int rate) {
        this.rate = rate;
    }

    public String getStation() {
        return station;
    }

    public void setStation(String station) {
        this.station = station;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public int getVehicule_id() {
        return vehicule_id;
    }

    public void setVehicule_id(int vehicule_id) {
        this.vehicule_id = vehicule_id;
    }

    public int getId_server() {
        return id_server;
    }

    public void setId_server(int id_server) {
        this.id_server = id_server;
    }

    public int getSynchronised() {
        return synchronised;
    }

    public void setSynchronised(int synchronised) {
        this.synchronised = synchronised;
    }

    public int getDeleted() {
        return deleted;
    }

    public void setDeleted(int deleted) {
        this.deleted = deleted;
    }

    public long getMilage() {
        return milage;

    }

    public void setMilage(long milage) {
        this.milage = milage;
    }

    public long getOperation_category() {
        return operation_category;
    }

    /**
     * Takes an int while the field is a long. The value widens with no loss, and
     * getOperation_category returns it as a long.
     */
    public void setOperation_category(int operation_category) {
        this.operation_category = operation_category;
    }

    public int getFull() {
        return full;
    }

    public void setFull(int full) {
        this.full = full;
    }

    public void setIskm(int iskm) {
        this.iskm = iskm;
    }

    public int getIskm() {
        return iskm;
    }

    @Override
    public String toString() {
        return "Operation{" +
                "comment='" + comment + '\'' +
                ", type='" + type + '\'' +
                ", date='" + date + '\'' +
                ", rate=" + rate +
                ", station='" + station + '\'' +
                ", price=" + price +
                ", vehicule_id=" + vehicule_id +
                ", id_server=" + id_server +
                ", synchronised=" + synchronised +
                ", deleted=" + deleted +
                ", milage=" + milage +
                ", operation_category=" + operation_category +
                ", full=" + full +
                ", iskm=" + iskm +
                '}';
    }

    /**
     * Overwrites every column field of this object with op's values and returns this so calls can
     * be chained. The row identity held by Model is not touched, so saving afterwards writes to
     * this object's own row and not to op's row.
     */
    public Operation copy(Operation op){
        this.comment = op.comment ;
        this.type = op.type;
        this.date = op.date;
        this.rate = op.rate;
        this.station = op.station;
        this.price =op.price;
        this.vehicule_id = op.vehicule_id;
        this.id_server = op.id_server;
        this.synchronised = op.synchronised;
        this.deleted = op.deleted;
        this.milage = op.milage;
        this.operation_category = op.operation_category;
        this.full = op.full;
        this.iskm = op.iskm;
        return this;
    }
}
