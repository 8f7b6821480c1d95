package app.common;

import android.app.AlertDialog;

import com.elrira.SettingsActivity;

import app.common.prefs.PrefsListener;

/**
 * Holds the settings activity and its dialog for PrefsListener callbacks.
 */
public class SettingsDialogCallback implements PrefsListener {
        public final SettingsActivity activity;
        public final AlertDialog alertDialog;

        public SettingsDialogCallback(SettingsActivity settingsActivity, AlertDialog dialog) {
            activity = settingsActivity;
            alertDialog = dialog;
        }
    }
