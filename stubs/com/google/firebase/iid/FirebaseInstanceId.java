package com.google.firebase.iid;

import java.util.UUID;

/**
 * Stand-in for Firebase Instance ID, Google's cloud service, which can't be reached here:
 * the token is a random id made once per run, not one that Google's servers issued.
 */
public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * Never null here, unlike Firebase, whose getToken gives null until a token has been
     * generated.
     */
    public String getToken() {
        return token;
    }
}
