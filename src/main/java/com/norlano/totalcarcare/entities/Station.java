/*
 * One ActiveAndroid row per fuel station: its server id, coordinates, name and contact details,
 * each field mapped to its own column. Saving, loading and the local row id come from the Model
 * base class. Phone, address and email have setters only, so nothing here reads them back once
 * stored.
 */
package com.norlano.totalcarcare.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * ActiveAndroid table of the fuel stations sent by the server. Columns are named after the
 * server's keys, as in Carburant.
 */
@Table(name = "Station")
public class Station extends Model {
    /**
     * The server's numeric id, separate from the row id that Model assigns locally.
     */
    @Column(name = "id_server")
    private int id_server;
    /**
     * Coordinates are doubles, 0.0 in a row where they were never set.
     */
    @Column(name = "station_latitude")
    private double latitude;
    @Column(name = "station_longitude")
    private double longitude;
    @Column(name = "station_name")
    private String name;
    @Column(name = "station_phone")
    private String station_phone;
    @Column(name = "station_adresse")
    private String station_adresse;
    @Column(name = "station_email")
    private String station_email;

    /**
     * ActiveAndroid builds loaded rows through this no-argument constructor.
     */
    public Station() {
    }

    public int getId_server() {
        return id_server;
    }

    public void setId_server(int id_server) {
        this.id_server = id_server;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStation_phone(String station_phone) {
        this.station_phone = station_phone;
    }

    public void setStation_adresse(String station_adresse) {
        this.station_adresse = station_adresse;
    }

    public void setStation_email(String station_email) {
        this.station_email = station_email;
    }
}
