/*
 * One message with its text and id read from JSON; a null object leaves both fields null.
 */
package com.alvimex.alvimex.common;

import org.json.JSONObject;

public class MessageVO {

    public String value;
    public Long id;

    public MessageVO(JSONObject jsonObject) {
        if (jsonObject != null) {
            this.value = jsonObject.optString("message");
            this.id = jsonObject.optLong("id");
        }
    }
}
