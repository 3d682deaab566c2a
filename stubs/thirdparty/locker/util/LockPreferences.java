// Stand-in for the app-locker widget library (not served here): its preference store, keyed by string
// resource ids (the key is the resource's text). It shares the file LockSettings.PREFS_NAME with LockSettings.
// putString saves at once; put(int, long) waits for apply().
package thirdparty.locker.util;

import android.content.Context;
import android.content.SharedPreferences;

public class LockPreferences {
    /** The application context of the last store opened; EmailSender writes its outbox there. */
    static Context appContext;

    private final Context context;
    private final SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    public LockPreferences(Context context) {
        this.context = context;
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        prefs = context.getSharedPreferences(LockSettings.PREFS_NAME, Context.MODE_PRIVATE);
    }

    private String key(int keyResId) {
        return context.getString(keyResId);
    }

    private SharedPreferences.Editor editor() {
        if (editor == null) {
            editor = prefs.edit();
        }
        return editor;
    }

    public String getString(int keyResId) {
        return prefs.getString(key(keyResId), null);
    }

    public void putString(int keyResId, String value) {
        editor().putString(key(keyResId), value);
        apply();
    }

    public void put(int keyResId, long value) {
        editor().putLong(key(keyResId), value);
    }

    public void apply() {
        if (editor != null) {
            editor.apply();
            editor = null;
        }
    }
}
