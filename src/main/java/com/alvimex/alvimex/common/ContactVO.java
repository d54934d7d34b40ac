/*
 * Name and phone of one contact, read from JSON, with missing keys giving empty strings.
 */
package com.alvimex.alvimex.common;

import org.json.JSONObject;

public class ContactVO {
        
    public String name;
    public String phone;
        
    public ContactVO(JSONObject info) {
        this.name = info.optString("name");
        this.phone = info.optString("phone");
    }
        
}
