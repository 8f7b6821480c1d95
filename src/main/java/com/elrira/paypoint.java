package com.elrira;

import android.app.Application;

import com.android.volley.VolleyLog;

import g.b.b.c_2;

public class paypoint extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        c_2.a(this);
        try {
            VolleyLog.DEBUG = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
