/*
 * Maps a vehicle model to the ActiveAndroid table Modele as a model name paired with a brand
 * value, both stored as text columns.
 */
package com.norlano.totalcarcare.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "Modele")
public class Modele extends Model {
    @Column(name = "model_name")
    public String model_name ;
    @Column(name = "brand_typee")
    public String brand_typee;

    public int id ;

    private static final String ATR_brand_typee = "brand_typee";
    private static final String ATR_model_name = "model_name";
    public Modele( String model_name, String brand_typee) {

        this.model_name = model_name;
        this.brand_typee = brand_typee;
    }



    /**
     * Needed by ActiveAndroid to create instances when loading rows.
     */
    public Modele() {
    }

    public String getmodel_name() {
        return model_name;
    }

    public void setmodel_name(String model_name) {
        this.model_name = model_name;
    }

    public String getbrand_typee() {
        return brand_typee;
    }

    public void setbrand_typee(String brand_typee) {
        this.brand_typee = brand_typee;
    }
}
