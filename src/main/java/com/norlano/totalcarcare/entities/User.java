/*
 * Holds a user profile in memory; unlike the other entities it is not an ActiveAndroid table. One
 * constructor takes every field directly. The other reads a JSONObject, looking up each value by
 * the key constants declared at the top and storing the results. Everything after that is plain
 * getters and setters with no validation, so the object keeps whatever the JSON or the caller
 * supplied.
 */
package com.norlano.totalcarcare.entities;

import org.json.JSONObject;

public class User {

    /**
     * These constants are the JSON keys read by the JSONObject constructor. If a key stops
     * matching the payload, its field silently falls back to the optInt or optString default.
     */
    private static final String ATR_USER_ID  = "id";
    private static final String ATR_USER_NAME  = "user_fullname";
    private static final String ATR_USER_EMAIL  = "user_email";
    private static final String ATR_USER_PHONE  = "user_phone";
    private static final String ATR_USER_LOGIN  = "user_login";
    private static final String ATR_USER_ADRESSE  = "user_address";
    private static final String ATR_USER_BIRTH  = "user_birthday";
    private static final String ATR_USER_SEXE  = "user_sexe";
    private static final String ATR_USER_IMAGE  = "user_image";
    private static final String ATR_USER_NUM_PERMIS  = "user_num_permis";
    private static final String ATR_USER_DATE_PERMIS  = "user_date_permis";
    private static final String ATR_USER_DEVICE  = "device";
    private static final String ATR_USER_ACCOUNT_TYPE  = "account_type";
    private static final String ATR_USER_DELETED  = "deleted";
    private static final String ATR_USER_GROUP_ID  = "group_id";
    private static final String ATR_USER_IDS  = "ids";




    /**
     * Every field mirrors one JSON key above. The names follow the payload keys, so a change on
     * one side needs the same change on the other.
     */
    private int id;
    private String user_fullname;
    private String user_email;
    private String user_phone;
    private String user_login;
    private String user_address;
    private String user_birthday;
    private String user_sexe;
    private String user_image;
    private String user_num_permis;
    private String user_date_permis;
    private String device;
    private String account_type;
    private int deleted;
    private int group_id;
    /**
     * ids is read from its own JSON key and stored separately from id; nothing in this class links
     * the two values.
     */
    private int ids;

    /**
     * Takes all sixteen values positionally. Many neighbouring parameters are Strings, so swapping
     * two of them compiles without error.
     */
    public User(int id, String user_fullname, String user_email, String user_phone, String user_login, String user_address, String user_birthday, String user_sexe, String user_image, String user_num_permis, String user_date_permis, String device, String account_type, int deleted, int group_id, int ids) {
        this.id = id;
        this.user_fullname = user_fullname;
        this.user_email = user_email;
        this.user_phone = user_phone;
        this.user_login = user_login;
        this.user_address = user_address;
        this.user_birthday = user_birthday;
        this.user_sexe = user_sexe;
        this.user_image = user_image;
        this.user_num_permis = user_num_permis;
        this.user_date_permis = user_date_permis;
        this.device = device;
        this.account_type = account_type;
        this.deleted = deleted;
        this.group_id = group_id;
        this.ids = ids;
    }
    /**
     * Builds the user from a JSONObject without throwing on missing keys. optInt gives 0 and
     * optString gives an empty string when a key is absent. For example, a payload with only id 7
     * and a user_email gives id 7, that email, and empty strings and zeros everywhere else.
     */
    public User(JSONObject json)
    {
        // optInt also turns a numeric string such as "7" into 7, so the server may send ids either
        // as numbers or as text.
        int id =  json.optInt(ATR_USER_ID);
        String user_fullname = json.optString(ATR_USER_NAME);
        String user_email = json.optString(ATR_USER_EMAIL);
        String user_phone = json.optString(ATR_USER_PHONE);
        String user_login = json.optString(ATR_USER_LOGIN);
        String user_address = json.optString(ATR_USER_ADRESSE);
        String user_birthday = json.optString(ATR_USER_BIRTH);
        String user_sexe= json.optString(ATR_USER_SEXE);
        String user_image = json.optString(ATR_USER_IMAGE);
        String user_num_permis = json.optString(ATR_USER_NUM_PERMIS);
        String user_date_permis = json.optString(ATR_USER_DATE_PERMIS);
        // The values are first read into locals and then assigned to fields. Since no field
        // depends on another, the order of these reads does not matter.
        String account_type = json.optString(ATR_USER_ACCOUNT_TYPE);
        String device = json.optString(ATR_USER_DEVICE);
        int ids = json.optInt(ATR_USER_IDS);
        int deleted = json.optInt(ATR_USER_DELETED);
        int group_id = json.optInt(ATR_USER_GROUP_ID);

        // A null json argument would fail on the first optInt call above, before any field is set.
        this.id = id;
        this.user_fullname = user_fullname;
        this.user_email = user_email;
        this.user_phone = user_phone;
        this.user_login = user_login;
        this.user_address = user_address;
        this.user_birthday = user_birthday;
        this.user_sexe = user_sexe;
        this.user_image = user_image;
        this.user_num_permis = user_num_permis;
        this.user_date_permis = user_date_permis;
        this.device = device;
        this.account_type = account_type;
        this.deleted = deleted;
        this.group_id = group_id;
        this.ids = ids;

    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUser_fullname() {
        return user_fullname;
    }

    public void setUser_fullname(String user_fullname) {
        this.user_fullname = user_fullname;
    }

    public String getUser_email() {
        return user_email;
    }

    public void setUser_email(String user_email) {
        this.user_email = user_email;
    }

    public String getUser_phone() {
        return user_phone;
    }

    public void setUser_phone(String user_phone) {
        this.user_phone = user_phone;
    }

    public String getUser_login() {
        return user_login;
    }

    public void setUser_login(String user_login) {
        this.user_login = user_login;
    }

    public String getUser_address() {
        return user_address;
    }

    public void setUser_address(String user_address) {
        this.user_address = user_address;
    }

    public String getUser_birthday() {
        return user_birthday;
    }

    public void setUser_birthday(String user_birthday) {
        this.user_birthday = user_birthday;
    }

    public String getUser_sexe() {
        return user_sexe;
    }

    public void setUser_sexe(String user_sexe) {
        this.user_sexe = user_sexe;
    }

    public String getUser_image() {
        return user_image;
    }

    public void setUser_image(String user_image) {
        this.user_image = user_image;
    }

    public String getUser_num_permis() {
        return user_num_permis;
    }

    public void setUser_num_permis(String user_num_permis) {
        this.user_num_permis = user_num_permis;
    }

    public String getUser_date_permis() {
        return user_date_permis;
    }

    public void setUser_date_permis(String user_date_permis) {
        this.user_date_permis = user_date_permis;
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public String getAccount_type() {
        return account_type;
    }

    public void setAccount_type(String account_type) {
        this.account_type = account_type;
    }

    public int getDeleted() {
        return deleted;
    }

    /**
     * deleted is a plain int copied from the payload; this class gives its values no meaning and
     * never checks them.
     */
    public void setDeleted(int deleted) {
        this.deleted = deleted;
    }

    public int getGroup_id() {
        return group_id;
    }

    public void setGroup_id(int group_id) {
        this.group_id = group_id;
    }

    public int getIds() {
        return ids;
    }

    public void setIds(int ids) {
        this.ids = ids;
    }
}
