/*
 * Holds the app-wide login state. A single shared instance keeps the REST base URL and the current
 * session. It loads the session from UserSetting on first read and writes it back there on every
 * set. The static helpers build on that instance: hasValidSession asks it for the active session,
 * logout clears it, and startAuthActivity launches AuthActivity for a result. It also keeps the URL
 * of the ads JSON that MainActivity reads.
 */
package com.alvimex.alvimex.auth;

import android.app.Activity;
import android.content.Intent;

import com.alvimex.alvimex.common.Constants;
import com.alvimex.alvimex.common.UserSetting;

public class TVAuth {    
    private String restApiUrl = null;
    private String adsJsonUrl = Constants.ADS_JSON_URL_DEFAULT;
    
    /** Singleton pattern for the static methods and easy access */  
    private static TVAuth ourInstance = new TVAuth();  
    public static TVAuth sharedInstance() {  
        return ourInstance;
    } 
    private TVAuth() { }

    public String getRestApiUrl() {
        return restApiUrl;
    }
    
    public void setRestApiUrl(String restApiUrl) {
        this.restApiUrl = restApiUrl;
    }

    public String getAdsJsonUrl() {
        return adsJsonUrl;
    }

    public void setAdsJsonUrl(String adsJsonUrl) {
        this.adsJsonUrl = adsJsonUrl;
    }
    
    private TVSession activeSession;

    public TVSession getActiveSession() {
        // Only a null cached session triggers a read from UserSetting, so while no session is
        // held, each call consults storage again.
        if (activeSession == null) {
            activeSession = UserSetting.getTVSession();
        }
        return activeSession;
    }
    
    public void setActiveSession(TVSession session) {
        UserSetting.saveUserSession(session);
        this.activeSession = session;
    }
    

    public static void startAuthActivity(Activity activity, int requestCode) {
        Intent authIntent = new Intent(activity, AuthActivity.class);
        authIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivityForResult(authIntent, requestCode);
    }

    public static boolean hasValidSession() {
        return TVAuth.sharedInstance().getActiveSession() != null;
    }
    
    public static void logout() {
        UserSetting.saveUserSession(null);
        TVAuth.sharedInstance().setActiveSession(null);
    }
}
