/*
 * Stand-in for Firebase's FirebaseInstanceId: one instance per process whose token is a random id
 * made on first use (there is no Firebase server here to issue one).
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public String getToken() {
        return token;
    }
}
