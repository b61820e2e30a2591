/*
 * Maps a reminder tied to a vehicle rather than a user to the ActiveAndroid table RappelDocument.
 * It holds a subject, note and date, the vehicle id, a server id, and int sync and deletion
 * markers. Constants repeat the column names, and copy() moves column values between instances.
 */
package com.norlano.totalcarcare.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "RappelDocument")
public class RappelDocument extends Model {
    public static final String REMINDER_SUBJECT = "subject";
    public static final String REMINDER_NOTE = "note";
    public static final String REMINDER_DATE = "date";
    public static final String REMINDER_ID_IN_SERVER = "id_server";
    public static final String REMINDER_VEHICULE = "vehicule_id";
    public static final String REMINDER_DELETED = "deleted";
    public static final String REMINDER_SYNCHRONIZED = "synchronized";
    @Column( name = "subject")
    private String subject ;
    @Column( name ="note")
    private String note ;
    @Column( name ="date")
    private String date;
    /**
     * Plain int link to a vehicle; nothing in this class checks that the id refers to an existing
     * vehicle.
     */
    @Column( name ="vehicule_id")
    private int vehicule_id;
    @Column( name ="id_server")
    private int id_server;
    @Column( name = "synchronized")
    private int synchronised ;
    @Column( name = "deleted")
    private int deleted ;

    /**
     * Stores each argument exactly as given, with no defaults or validation.
     */
    public RappelDocument(String subject, String note, String date, int vehicule_id, int id_server, int synchronised, int deleted) {
        this.subject = subject;
        this.note = note;
        this.date = date;
        this.vehicule_id = vehicule_id;
        this.id_server = id_server;
        this.synchronised = synchronised;
        this.deleted = deleted;
    }

    /**
     * Required by ActiveAndroid to build instances when loading rows from the table.
     */
    public RappelDocument() {
    }

    public String getSubject() {
        return subject;
    }

    public String getNote() {
        return note;
    }

    public String getDate() {
        return date;
    }

    public int getVehicule_id() {
        return vehicule_id;
    }

    public int getId_server() {
        return id_server;
    }

    public int getSynchronised() {
        return synchronised;
    }

    public int getDeleted() {
        return deleted;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setVehicule_id(int vehicule_id) {
        this.vehicule_id = vehicule_id;
    }

    public void setId_server(int id_server) {
        this.id_server = id_server;
    }

    public void setSynchronised(int synchronised) {
        this.synchronised = synchronised;
    }

    public void setDeleted(int deleted) {
        this.deleted = deleted;
    }

    /**
     * Lists every column field, which helps in logs when comparing local and server copies.
     */
    @Override
    public String toString() {
        return "RappelDocument{" +
                "subject='" + subject + '\'' +
                ", note='" + note + '\'' +
                ", date='" + date + '\'' +
                ", vehicule_id=" + vehicule_id +
                ", id_server=" + id_server +
                ", synchronised=" + synchronised +
                ", deleted=" + deleted +
                '}';
    }

    /**
     * Replaces all seven column values with those of rappel and returns this. Model's row id is
     * left as it was, so a later save updates this object's own row.
     */
    public RappelDocument copy(RappelDocument rappel){
        this.subject = rappel.subject ;
        this.note = rappel.note ;
        this.date = rappel.date;
        this.vehicule_id = rappel.vehicule_id;
        this.id_server = rappel.id_server;
        this.synchronised = rappel.synchronised ;
        this.deleted = rappel.deleted;
        return this;
    }
}
