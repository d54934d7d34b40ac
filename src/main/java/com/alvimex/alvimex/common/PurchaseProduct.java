/*
 * One purchased product row from JSON: the name, quantity, price and expiry are kept as raw
 * strings, alongside the id, the view count and a retailer built as a UserVO from the nested
 * "user" object.
 */
package com.alvimex.alvimex.common;

import com.alvimex.alvimex.auth.UserVO;

import java.io.Serializable;

import org.json.JSONObject;

public class PurchaseProduct implements Serializable {
    
    public long productId;
    public String title;
    public String quantity;
    public String price;
    public String expiry;
    public int visitCount = 0;
    public UserVO retailer;

    public PurchaseProduct(JSONObject jsonObject) {

        this.title = jsonObject.optString("product_name");
        this.quantity = jsonObject.optString("quantity");
        this.price = jsonObject.optString("mrp");
        this.expiry = jsonObject.optString("expiry_date");
        this.productId = jsonObject.optLong("id");

        // A missing "user" object still yields a UserVO, with all its fields null.
        this.retailer = new UserVO(jsonObject.optJSONObject("user"));
        this.visitCount = jsonObject.optInt("view_count");

    }
}
