/*
 * A product's name, id and company name, with the company read from a nested "company" object or
 * passed in by the caller.
 */
package com.alvimex.alvimex.common;

import java.io.Serializable;

import org.json.JSONObject;

public class ProductVO implements Serializable {

    public String title;
    public String company;
    public Long productId;

    public ProductVO(JSONObject jsonObject) {
        this.title = jsonObject.optString("name");

        // Without a "company" object, the company stays null.
        if (jsonObject.optJSONObject("company") != null) {
            this.company = jsonObject.optJSONObject("company").optString("name");
        }
        this.productId = jsonObject.optLong("id");
    }

    public ProductVO(JSONObject jsonObject, String company) {
        // Null JSON leaves title and id null but still stores the given company.
        if (jsonObject != null) {
            this.title = jsonObject.optString("name");
            this.productId = jsonObject.optLong("id");
        }
        this.company = company;
    }
}
