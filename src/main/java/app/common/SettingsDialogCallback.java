package app.common;

import android.app.AlertDialog;

import com.elrira.SettingsActivity;

import pay.prefs.Listener;

/**
 * Holds the settings activity and its dialog for Listener callbacks.
 */
public class SettingsDialogCallback implements Listener {
        public final SettingsActivity activity;
        public final AlertDialog alertDialog;

        public SettingsDialogCallback(SettingsActivity settingsActivity, AlertDialog dialog) {
            activity = settingsActivity;
            alertDialog = dialog;
        }
    }
