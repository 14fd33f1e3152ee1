/*
 * ORMLite table row that ties a purchase token to a through_cargo string, a sku id and a server
 * id, with an id the database assigns on insert; toString renders all five columns as a JSON
 * object string.
 */
package com.obterex.sdk.db.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("all")
@DatabaseTable
public class PayThroughCargo implements Serializable {

    /**
     * ORMLite builds rows read from the table through this no-argument constructor, so it must
     * stay.
     */
    public PayThroughCargo() {

    }

    @DatabaseField(generatedId = true)
    public int id;

    @DatabaseField(columnName = "purchase_token")
    private String purchase_token;

    @DatabaseField(columnName = "through_cargo")
    private String through_cargo;

    @DatabaseField(columnName = "sku_id")
    private String sku_id;

    @DatabaseField(columnName = "server_id")
    private String server_id;

    public void setPurchase_token(String purchase_token) {
        this.purchase_token = purchase_token;
    }

    public void setThrough_cargo(String through_cargo) {
        this.through_cargo = through_cargo;
    }

    public String getPurchase_token() {
        return purchase_token;
    }

    public String getThrough_cargo() {
        return through_cargo;
    }

    public String getSku_id() {
        return sku_id;
    }

    public void setSku_id(String sku_id) {
        this.sku_id = sku_id;
    }

    public void setServer_id(String serverId) {
        this.server_id = serverId;
    }

    public String getServer_id() {
        return server_id;
    }

    @Override
    public String toString() {
        JSONObject jsonObj = new JSONObject();
        try {
            // org.json drops a key whose value is null, so an unset field simply has no key; for
            // example, a row with only purchase_token set prints just id and purchase_token.
            jsonObj.put("id", id);
            jsonObj.put("purchase_token", purchase_token);
            jsonObj.put("through_cargo", through_cargo);
            jsonObj.put("sku_id", sku_id);
            jsonObj.put("server_id", server_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

}
