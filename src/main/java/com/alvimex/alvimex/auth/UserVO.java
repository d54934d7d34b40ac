/*
 * Builds a user record from a JSON object, taking the id from "userId" or, failing that, "id", and
 * parsing the pass purchase and expiry dates through Utility. The getters give display fallbacks,
 * and expiredInDays with willExpireSoon measure the pass expiry against the current clock.
 */
package com.alvimex.alvimex.auth;

import com.alvimex.alvimex.utility.Utility;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

public class UserVO implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long userId;
    private String phone;
    private String name;
    private String city;
    private String address;

    private Date passPurchaseDate;
    private Date passExpireDate;
    
    public UserVO(JSONObject jsonObject) {
        // A null object leaves every field null, so getUserName returns "Guest" and getPhone
        // returns "".
        if (jsonObject != null) {
            
            // "userId" wins when both keys are present; with neither key, userId stays null.
            if (jsonObject.has("userId")) {
                this.userId = jsonObject.optLong("userId");
            } else if (jsonObject.has("id")) {
                this.userId = jsonObject.optLong("id");
            }
            this.phone = jsonObject.optString("phone");
            this.name = jsonObject.optString("name");
            this.city = jsonObject.optString("city");
            this.address = jsonObject.optString("address");
            this.passPurchaseDate = Utility.getDateFromString(jsonObject.optString("purchase_date"));
            this.passExpireDate = Utility.getDateFromString(jsonObject.optString("purchase_expire_date"));
        }
    }
    
    public String getUserName() {
        if (name != null && name.isEmpty() == false) {
            return name;
        } else {
            return "Guest";
        }
    }

    public String getCity() {
        return city;
    }

    public String getPhone() {
        return phone != null ? phone : "";
    }

    public Long getUserId() {
        return userId;
    }
    
    public double expiredInDays() {
        
        // With no expiry date the result stays at Double.MAX_VALUE, so willExpireSoon is false.
        double daysExpired = Double.MAX_VALUE;
        if (passExpireDate != null) {
            Date today = new Date();
            long diff = passExpireDate.getTime() - today.getTime();
            // Milliseconds become fractional days: for example, 36 hours left is 129,600,000 ms,
            // which gives 1.5, and a past date gives a negative number.
            daysExpired = diff / 1000.0 / 3600.0 / 24.0;
        }
        return daysExpired;
    }

    public String getAddress() {
        return address;
    }

    public boolean willExpireSoon() {
        // Passes that have already expired also count, since negative days are below 15.
        return expiredInDays() < 15;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
