/*
 * ORMLite table row that stores one JSON payload string with a timestamp, a tag and an fpid, under
 * an id the database assigns on insert. Setters fill a row before it is saved, and toString turns
 * the row back into a JSON object string.
 */
package com.obterex.sdk.db.bean;

import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("all")
@DatabaseTable
public class BiBean implements Serializable {

    @DatabaseField(generatedId = true)
    public int id;

    /**
     * The column default is 0, so a row inserted without a time_stamp reads back as 0.
     */
    @DatabaseField(defaultValue = "0", columnName = "time_stamp")
    private long time_stamp;

    @DatabaseField(columnName = "bi_json")
    private String bi_json;

    @DatabaseField(columnName = "tag")
    private String tag;

    @DatabaseField(columnName = "fpid")
    private String fpid;

    public int getId() {
        return id;
    }

    public void setTimeStamp(long time_stamp) {
        this.time_stamp = time_stamp;
    }

    public void setBiJson(String bi_json) {
        this.bi_json = bi_json;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public long getTime_stamp() {
        return time_stamp;
    }


    public String getBi_json() {
        return bi_json;
    }

    public void setFpid(String fpid) {
        this.fpid = fpid;
    }

    public String getFpid() {
        return fpid;
    }

    @Override
    public String toString() {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("id", id);
            jsonObj.put("time_stamp", time_stamp);
            jsonObj.put("bi_json", bi_json);
            jsonObj.put("tag", tag);
            // fpid is left out when it is null or empty, so a consumer must treat a missing key as
            // no fpid.
            if (!TextUtils.isEmpty(fpid))
                jsonObj.put("fpid", fpid);
        } catch (JSONException e) {
            // On a JSONException, the keys already put are still returned.
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

}
