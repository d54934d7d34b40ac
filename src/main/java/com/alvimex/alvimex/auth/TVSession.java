/*
 * Pairs a session id with its user and is Serializable so that UserSetting can store it; changing
 * the user writes the whole session back to storage straight away.
 */
package com.alvimex.alvimex.auth;

import com.alvimex.alvimex.common.UserSetting;

import java.io.Serializable;

public class TVSession implements Serializable {
    private static final long serialVersionUID = 1L;

    private String sessionId;
    private UserVO sessionUser;
    
    public TVSession(String sessionId, UserVO sessionUser) {
        this.sessionId = sessionId;
        this.sessionUser = sessionUser;
    }
    
    public String getSessionId() {
        return sessionId;
    }
    
    public UserVO getSessionUser() {
        return sessionUser;
    }

    public void setSessionUser(UserVO sessionUser) {
        this.sessionUser = sessionUser;
        // Persisting here keeps the stored copy in step with the in-memory user.
        UserSetting.saveUserSession(this);
    }

}
