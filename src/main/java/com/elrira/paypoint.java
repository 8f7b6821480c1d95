/*
 * Process-wide startup: initialises Firebase before any activity runs and turns off Volley's debug
 * logging.
 */
package com.elrira;

import android.app.Application;

import com.android.volley.VolleyLog;

import com.google.firebase.FirebaseApp;

public class paypoint extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseApp.initializeApp(this);
        try {
            VolleyLog.DEBUG = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
