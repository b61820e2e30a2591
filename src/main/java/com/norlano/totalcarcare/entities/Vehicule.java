/*
 * Holds one vehicle as an ActiveAndroid row in the table named Vehicule, with each field mapped to
 * a column by its @Column annotation. The ATR_ constants repeat those column names as strings, so
 * other code can name a column without retyping the literal. An instance is filled in one of three
 * ways: by the full constructor, field by field through the setters, or by copy, which overwrites
 * every mapped field from another instance. The row id inherited from Model is not among the
 * fields set by the constructor or by copy.
 */
package com.norlano.totalcarcare.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "Vehicule")
public class Vehicule extends Model {

    public static final String ATR_CAR_ASSURANCE = "vehicle_assurance";
    public static final String ATR_SYNCED = "sync";
    public static final String ATR_DELETED = "deleted";
    public static final String ATR_ID_SERVER = "id_server";
    public static final String ATR_USER_ID = "id_user";
    public static final String ATR_CAR_FUEL = "vehicle_fuel";
    public static final String ATR_CAR_MILAGE = "vehicle_milage";
    public static final String ATR_CAR_REGISTER = "vehicle_register";
    public static final String ATR_CAR_MODEL_ID = "model_id";
    public static final String ATR_CAR_MODEL = "model_name";
    public static final String ATR_CAR_MARQUE = "marque";
    public static final String ATR_CAR_POWER = "vehicle_power";
    public static final String ATR_CAR_TYPE = "vehicle_type";
    public static final String ATR_CAR_VIGNETTE = "vehicle_vignette";
    public static final String ATR_CAR_VISITE_TECHNIQUE = "vehicle_visite_technique";

    @Column(name = "model_id")
    private int model_id;
    @Column(name = "model_name")
    private String model;
    @Column(name = "marque")
    private String marque;
    @Column(name = "vehicle_register")
    private String immatricule;
    @Column(name = "vehicle_fuel")
    private String carburant;
    @Column(name = "vehicle_milage")
    private int milage;
    @Column(name = "vehicle_type")
    private String type;
    @Column(name = "vehicle_power")
    private String power;
    @Column(name = "id_user")
    private int user_id;
    /**
     * CarburantFragment uses this value to fetch the vehicle's fuel operations. It is separate
     * from the local row id that Model provides.
     */
    @Column(name = "id_server")
    private int id_server;
    /**
     * The sync and deleted columns are stored as ints. This class only stores them and sets no
     * rule for their values.
     */
    @Column(name = "sync")
    private int synchronised;
    @Column(name = "deleted")
    private int deleted;
    @Column(name = "vehicle_vignette")
    private String vignette;
    @Column(name = "vehicle_assurance")
    private String assurance;
    @Column(name = "vehicle_visite_technique")
    private String visite_technique;

    /**
     * ActiveAndroid creates instances through this no-argument constructor when loading rows, then
     * fills in the columns.
     */
    public Vehicule() {

    }

    /**
     * The parameter order differs from the field order: marque comes last, after visite_technique.
     * Positional calls must therefore put the brand at the end, or it lands in visite_technique
     * with no compile error.
     */
    public Vehicule(int model_id, String model,  String immatricule, String carburant, int milage, String type, String power, int user_id, int id_server, int synchronised, int deleted, String vignette, String assurance,String visite_technique, String marque) {
        this.model_id = model_id;
        this.model = model;
        this.marque = marque;
        this.immatricule = immatricule;
        this.carburant = carburant;
        this.milage = milage;
        this.type = type;
        this.power = power;
        this.user_id = user_id;
        this.id_server = id_server;
        this.synchronised = synchronised;
        this.deleted = deleted;
        this.vignette = vignette;
        this.assurance = assurance;
        this.visite_technique = visite_technique;
    }

    public int getModelId() {
        return model_id;
    }

    /**
     * Takes the id as text and parses it as a decimal integer, so "42" stores 42. A null or
     * non-numeric string throws NumberFormatException, and the previous value is kept.
     */
    public void setModelId(String model_id) {
        this.model_id = Integer.parseInt(model_id);
    }

    public String getMarque() {
        return marque;
    }

    public void setMarque(String marque) {
        this.marque = marque;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getImmatricule() {
        return immatricule;
    }

    public void setImmatricule(String immatricule) {
        this.immatricule = immatricule;
    }

    public String getCarburant() {
        return carburant;
    }

    public void setCarburant(String carburant) {
        this.carburant = carburant;
    }

    public int getMilage() {
        return milage;
    }

    public void setMilage(int milage) {
        this.milage = milage;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPower() {
        return power;
    }

    public void setPower(String power) {
        this.power = power;
    }

    public int getUser_id() {
        return user_id;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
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

    public String getVignette() {
        return vignette;
    }

    public void setVignette(String vignette) {
        this.vignette = vignette;
    }

    public String getAssurance() {
        return assurance;
    }

    public void setAssurance(String assurance) {
        this.assurance = assurance;
    }

    public String getVisite_technique() {
        return visite_technique;
    }

    public void setVisite_technique(String visite_technique) {
        this.visite_technique = visite_technique;
    }

    @Override
    public String toString() {
        // Lists every mapped field on one line for logging. The inherited row id is not included.
        return "Vehicule{" +
                "model_id='" + model_id + '\'' +
                "marque='" + marque + '\'' +
                "model='" + model + '\'' +
                ", immatricule='" + immatricule + '\'' +
                ", carburant='" + carburant + '\'' +
                ", milage='" + milage + '\'' +
                ", type='" + type + '\'' +
                ", power='" + power + '\'' +
                ", user_id=" + user_id +
                ", id_server=" + id_server +
                ", synchronised=" + synchronised +
                ", deleted=" + deleted +
                ", vignette='" + vignette + '\'' +
                ", assurance='" + assurance + '\'' +
                ", visite_technique='" + visite_technique + '\'' +
                '}';
    }

    /**
     * Overwrites every mapped field of this instance with the values from vehicule and returns
     * this, so the call can be chained. The inherited row id is left as it was, so a later save()
     * on the returned object writes to this instance's row, not the source's. A null argument
     * throws NullPointerException at the first field read.
     */
    public Vehicule copy(Vehicule vehicule) {
        this.model_id = vehicule.model_id;
        this.marque = vehicule.marque;
        this.model = vehicule.model;
        this.immatricule = vehicule.immatricule;
        this.carburant = vehicule.carburant;
        this.milage = vehicule.milage;
        this.type = vehicule.type;
        this.power = vehicule.power;
        this.user_id = vehicule.user_id;
        this.id_server = vehicule.id_server;
        this.synchronised = vehicule.synchronised;
        this.deleted = vehicule.deleted;
        this.vignette = vehicule.vignette;
        this.assurance = vehicule.assurance;
        this.visite_technique = vehicule.visite_technique;

        return this;
    }
}
