/*
 * ORMLite table row for a social account, holding a picture URL, a user name, a sid, a social type
 * and two fpid values, keyed by a database-assigned id. toString gives the row as a JSON string
 * and toJsonObject gives it as a JSONObject. Both write the same six keys, and neither includes
 * socialType.
 */
package com.obterex.sdk.db.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("all")
@DatabaseTable
public class SocialUserBean implements Serializable {

    /**
     * ORMLite needs this no-argument constructor to build the rows it reads back.
     */
    public SocialUserBean() {

    }

    @DatabaseField(generatedId = true)
    public int id;

    /**
     * Columns in this class take their names from the field names, since no columnName is given.
     */
    @DatabaseField
    private String picUrl;

    @DatabaseField
    private String userName;

    /**
     * sid is text, so the column default is the string "0", not a number.
     */
    @DatabaseField(defaultValue = "0")
    private String sid;

    @DatabaseField
    private String socialType;

    @DatabaseField
    private String fpid;

    @DatabaseField
    private String currentFpid;

    public int getId() {
        return id;
    }


    public String getPicUrl() {
        return picUrl;
    }

    public String getSid() {
        return sid;
    }

    public String getSocialType() {
        return socialType;
    }

    public String getUserName() {
        return userName;
    }

    public String getFpid() {
        return fpid;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public void setSocialType(String socialType) {
        this.socialType = socialType;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setFpid(String fpid) {
        this.fpid = fpid;
    }

    public String getCurrentFpid() {
        return currentFpid;
    }

    public void setCurrentFpid(String current_fpid) {
        this.currentFpid = current_fpid;
    }

    @Override
    public String toString() {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("id", id);
            jsonObj.put("sid", sid);
            jsonObj.put("picUrl", picUrl);
            jsonObj.put("userName", userName);
            jsonObj.put("currentFpid", currentFpid);
            jsonObj.put("fpid", fpid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

    /**
     * Returns null on a JSONException, whereas toString returns whatever was already put, so
     * callers must check for null. In both forms a null field leaves no key.
     */
    public JSONObject toJsonObject(){
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("id", id);
            jsonObj.put("sid", sid);
            jsonObj.put("picUrl", picUrl);
            jsonObj.put("userName", userName);
            jsonObj.put("currentFpid", currentFpid);
            jsonObj.put("fpid", fpid);
            return jsonObj;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

}
