/*
 * Logs the instance ID token each time Firebase reports a refresh; nothing here stores or sends
 * it.
 */
package com.alvimex.alvimex.services;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FCMService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d("FCMService", "Refreshed token: " + refreshedToken);
    }
}
