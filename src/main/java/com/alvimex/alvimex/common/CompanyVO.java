/*
 * Reads a company's name and id from JSON; absent keys give an empty name and an id of 0, and the
 * object passed in must not be null.
 */
package com.alvimex.alvimex.common;

import java.io.Serializable;

import org.json.JSONObject;

public class CompanyVO implements Serializable {

    private String name;
    private Long id;

    public CompanyVO(JSONObject info) {
        this.name = info.optString("name");
        this.id = info.optLong("id");
    }

    public String getName() {
        return name;
    }

    public Long getId() {
        return id;
    }

}
