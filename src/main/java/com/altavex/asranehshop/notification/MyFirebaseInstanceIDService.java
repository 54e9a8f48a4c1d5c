package com.altavex.asranehshop.notification;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String firebaseToken = FirebaseInstanceId.getInstance().getToken();
        // Store the instance ID token
        storeToken(firebaseToken);
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so
     * getSavedToken sees the new token immediately.
     */
    private void storeToken(String token) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putString("firebase_token", token);
        editor.apply();
    }

    /**
     * Empty means no token: getSavedToken returns "" when nothing has been stored under
     * "firebase_token".
     */
    public static boolean isTokenSaved(Context context) {
        return !getSavedToken(context).equals("");
    }

    public static String getSavedToken(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("firebase_token","");
    }

}
