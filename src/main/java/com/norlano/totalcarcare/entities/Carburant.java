/*
 * Maps one fuel entry to the ActiveAndroid table Carburant, holding a type, a server id and a unit
 * price. It keeps public constants that repeat the column names for code outside this class.
 */
package com.norlano.totalcarcare.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "Carburant")
public class Carburant extends Model{
    public static final String ATR_TYPE = "carburant_type";
    public static final String ATR_ID_SERVER = "id_server";
    public static final String ATR_PRIX = "carburant_prix_unitaire";
    @Column(name = "carburant_type")
    private String type;
    @Column(name = "id_server")
    private  int id_server;
    /**
     * The unit price is stored as text, so any arithmetic on it must parse the string first.
     */
    @Column(name = "carburant_prix_unitaire")
    private String prix;

    public Carburant(String type, int id_server, String prix) {
        this.type = type;
        this.id_server = id_server;
        this.prix = prix;
    }



    /**
     * ActiveAndroid uses this no-argument constructor to rebuild objects loaded from the table.
     */
    public Carburant() {
    }

    public int getId_server() {
        return id_server;
    }

    public void setId_server(int id_server) {
        this.id_server = id_server;
    }

    public String getPrix() {
        return prix;
    }

    public void setPrix(String prix) {
        this.prix = prix;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
