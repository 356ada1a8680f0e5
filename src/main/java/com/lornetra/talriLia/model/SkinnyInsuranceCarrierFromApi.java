/*
 * Holds the id, name and highlighted flag of a carrier read from JSON, with equality decided by id
 * and the name as the printed form.
 */
package com.lornetra.talriLia.model;

import org.json.JSONObject;

public class SkinnyInsuranceCarrierFromApi {
    private int id;
    private String name;
    private boolean highlighted;

    public static SkinnyInsuranceCarrierFromApi fromJson(JSONObject json){
        return new SkinnyInsuranceCarrierFromApi(json);
    }

    public SkinnyInsuranceCarrierFromApi(){

    }

    /**
     * Absent keys give id 0, an empty name and false. json must be non-null but may leave keys
     * out.
     */
    public SkinnyInsuranceCarrierFromApi(JSONObject json){
        this.id = json.optInt("id", 0);
        this.name = json.optString("name","");
        this.highlighted = json.optBoolean("highlighted", false);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Two carriers are equal when their ids match, whatever their names or highlighted flags.
     */
    @Override
    public boolean equals(Object o) {
        return equals((SkinnyInsuranceCarrierFromApi) o);
    }

    public boolean equals(SkinnyInsuranceCarrierFromApi other) {
        return (this.getId() == other.getId());
    }

    @Override
    public String toString() {
        // Returns the name, so string conversion shows the carrier name.
        return ((this != null) ? getName() : null);
    }
}
