package pay.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static wrapper around one shared SharedPreferences file named after the package; at least one
 * instance must be constructed before any static method is called.
 */
public class PrefsHelper {


    //File storing keys
    public static SharedPreferences preferences = null;

    // Usage: new PrefsHelper(Context) is the first step  needed

    public PrefsHelper(Context context) {
        // Only the first constructor call picks the file, and later contexts are ignored.
        if (preferences == null) {
            preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        }
    }

//.........................................getting one string value .........................................
    public static String getString(String keyName, String value) {
        // Returns the value passed in when the key is missing.
        return preferences.getString(keyName, value);
    }
//.........................................setting one string value .........................................
    public static void putString(String key, String value) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        // commit writes synchronously on the calling thread and blocks it until the write is done.
        editor.commit();
    }
    //......................................Getting one boolean value .............................................
    public static boolean getBoolean(final String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }
    //......................................Getting one integer value .............................................
    public static Integer getInteger(final String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    //.........................................putting one integer value.........................................
    public static void putInteger(final String key, Integer value) {

        // Auto-unboxing value throws a NullPointerException when value is null.
        preferences.edit().putInt(key, value).commit();
    }

    //.........................................putting one boolean value.........................................
    public static void putBoolean(final String key, final boolean value) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.commit();

    }






}
