// Stand-in for Firebase instance-id (its server can't be reached here): keeps no id and logs the call.
package com.google.firebase.iid;

import android.util.Log;

public final class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public void deleteInstanceId() {
        Log.i("FirebaseInstanceId", "deleteInstanceId");
    }
}
