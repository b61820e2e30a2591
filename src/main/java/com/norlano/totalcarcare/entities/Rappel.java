/*
 * Maps a reminder tied to a user to the ActiveAndroid table Rappel. Each reminder holds a subject,
 * note and date, the user's id, a server id, and int sync and deletion markers. Public constants
 * repeat the column names for outside use. copy() moves all column values from another reminder
 * into this one.
 */
package com.norlano.totalcarcare.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "Rappel")
public class Rappel extends Model {
    public static final String REMINDER_SUBJECT = "subject";
    public static final String REMINDER_NOTE = "note";
    public static final String REMINDER_DATE = "date";
    public static final String REMINDER_ID_IN_SERVER = "id_server";
    public static final String REMINDER_USER = "id_user_remind";
    public static final String REMINDER_DELETED = "deleted";
    public static final String REMINDER_SYNCHRONIZED = "synchronized";
    @Column( name = "subject")
    private String subject ;
    @Column( name ="note")
    private String note ;
    /**
     * The date is kept as a string and no format is enforced, so it is only parsed or compared
     * where callers choose to do so.
     */
    @Column( name ="date")
    private String date;
    /**
     * Plain int reference to the owning user, with no foreign-key check.
     */
    @Column( name ="id_user_remind")
    private int user_id;
    @Column( name ="id_server")
    private int id_server;
    @Column( name = "synchronized")
    private int synchronised ;
    @Column( name = "deleted")
    private int deleted ;

    /**
     * Sets every column from the caller with no defaults or checks, so null strings are stored as
     * given.
     */
    public Rappel(String subject, String note, String date, int user_id, int id_server, int synchronised, int deleted) {
        this.subject = subject;
        this.note = note;
        this.date = date;
        this.user_id = user_id;
        this.id_server = id_server;
        this.synchronised = synchronised;
        this.deleted = deleted;
    }

    /**
     * ActiveAndroid uses this constructor when it creates objects from loaded rows.
     */
    public Rappel() {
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

    public int getUser_id() {
        return user_id;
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

    public void setUser_id(int user_id) {
        this.user_id = user_id;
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

    @Override
    public String toString() {
        return "Rappel{" +
                "subject='" + subject + '\'' +
                ", note='" + note + '\'' +
                ", date='" + date + '\'' +
                ", user_id=" + user_id +
                ", id_server=" + id_server +
                ", synchronised=" + synchronised +
                ", deleted=" + deleted +
                '}';
    }

    /**
     * Copies all seven column fields from rap and returns this for chaining. Model's row id is not
     * changed, so the object keeps its own row when saved.
     */
    public Rappel copy(Rappel rap){
        this.subject = rap.subject;
        this.note = rap.note;
        this.date = rap.date;
        this.user_id = rap.user_id;
        this.id_server = rap.id_server;
        this.synchronised = rap.synchronised;
        this.deleted = rap.deleted;
        return  this;
    }
}
