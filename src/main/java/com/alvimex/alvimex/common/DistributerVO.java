/*
 * Holds a distributor read from JSON, with missing text keys as empty strings and a missing id as
 * 0, and joins its two dl numbers into one string for display.
 */
package com.alvimex.alvimex.common;

import java.io.Serializable;

import org.json.JSONObject;

public class DistributerVO implements Serializable {

    public String name;
    public String address;
    public String city;
    public String email;
    private String dl1;
    private String dl2;
    public Long id;

    public DistributerVO(JSONObject jsonObject) {
        this.name = jsonObject.optString("name");
        this.address = jsonObject.optString("address");
        this.city = jsonObject.optString("city");
        this.email = jsonObject.optString("email");
        this.dl1 = jsonObject.optString("dl1_no");
        this.dl2 = jsonObject.optString("dl2_no");
        this.id = jsonObject.optLong("id");
    }

    /**
     * Empty parts are skipped, and the separator appears only when both exist: "A" and "B" give
     * "A, B", "A" and "" give "A", and "" and "B" give "B".
     */
    public String getDllString() {
        String string = "";
        if (this.dl1 != null && !this.dl1.isEmpty()) {
            string += this.dl1;
            if (this.dl2 != null && !this.dl2.isEmpty()) {
                string += ", ";
            }
        }
        if (this.dl2 != null && !this.dl2.isEmpty()) {
            string += this.dl2;
        }
        return string;
    }

}
