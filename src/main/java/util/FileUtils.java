/*
 * Collects static helpers that the screens share. Every preference read and write goes through
 * prefs(), which opens the app's private preferences file named by PREFS_NAME from
 * SopApplication's context on each call. The key tests sort remote keys into three groups: those a
 * screen handles, those it leaves to the system, and the player keys it passes on. Back handling
 * either focuses the menu or opens the exit dialog, and the remaining helpers format times and
 * storage sizes. Several methods are plain aliases of one another and behave identically.
 */
package util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.StatFs;
import android.view.KeyEvent;
import android.widget.Toast;

import com.newbraz.p2p.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.talvolio.android.SopApplication;
import org.talvolio.android.TalvoLio;

/**
 * Preferences, text and list tests, key tests, time formats, toasts and the exit dialog.
 */
public class FileUtils {

    public static final String PREFS_NAME = "talvolio";

    /** The server's date-time form (EPG times, expiry date). */
    public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    private static SharedPreferences prefs() {
        return SopApplication.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    //region preferences
    public static String readString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    /** The stored text, or "" when there is none. */
    public static String readString(String key) {
        return readString(key, "");
    }

    public static String getString(String key, String defValue) {
        return readString(key, defValue);
    }

    public static String getString(String key) {
        return readString(key);
    }

    public static void writeString(String key, String value) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a read right after already sees the new value.
        prefs().edit().putString(key, value).apply();
    }

    public static void putString(String key, String value) {
        writeString(key, value);
    }

    public static int getInt(String key, int defValue) {
        return prefs().getInt(key, defValue);
    }

    public static void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }
    //endregion

    //region text and lists
    public static boolean isNotEmptyString(String s) {
        // The three string tests are the same null-or-empty check under different names; a string
        // of only spaces counts as not empty.
        return s != null && !s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return isNotEmptyString(s);
    }

    public static boolean hasText(String s) {
        return isNotEmptyString(s);
    }

    public static boolean isNotEmptyList(List<?> list) {
        return list != null && !list.isEmpty();
    }

    public static boolean isValidList(List<?> list) {
        return isNotEmptyList(list);
    }

    public static boolean hasItems(List<?> list) {
        return isNotEmptyList(list);
    }
    //endregion

    //region keys
    public static boolean isBackKey(KeyEvent event) {
        return event.getKeyCode() == KeyEvent.KEYCODE_BACK;
    }

    /**
     * Keys a screen's onKey leaves alone: the keys the system acts on (volume, power, home, task
     * switch) and the confirm keys, which click the view.
     */
    public static boolean isUnhandledKey(KeyEvent event) {
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_MUTE:
            case KeyEvent.KEYCODE_POWER:
            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_APP_SWITCH:
                return true;
            default:
                // A key not listed above falls through to the confirm-key test, so OK keys also
                // count as unhandled.
                return app.adapter.KeyUtils.isConfirmKey(event);
        }
    }

    /** LiveFragment's name for isUnhandledKey. */
    public static boolean isSystemKey(KeyEvent event) {
        return isUnhandledKey(event);
    }

    /** Player keys (media and channel keys): screens let them pass to the activity. */
    public static boolean isIgnoredKey(KeyEvent event) {
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_STOP:
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_CHANNEL_UP:
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                return true;
            default:
                // Every other key, D-pad keys included, is left to the screen.
                return false;
        }
    }
    //endregion

    //region back and exit
    /**
     * Back on a page: from the menu it asks whether to leave the app, from a page it goes back to
     * the menu.
     */
    public static void handleBack(Context context) {
        // Which branch runs depends only on TalvoLio's menu state at the moment of the press.
        if (TalvoLio.isMenuOpen())
            showExitDialog(context);
        else
            TalvoLio.focusMenu();
    }

    public static void handleBackKey(Context context) {
        handleBack(context);
    }

    public static void goBack(Context context) {
        handleBack(context);
    }

    /** Asks whether to leave the app; yes quits it. */
    public static void showExitDialog(Context context) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.exit_dialog_title)
                .setMessage(R.string.exit_dialog_message)
                .setPositiveButton(R.string.exit_dialog_yes, (dialog, which) -> TalvoLio.quit())
                .setNegativeButton(R.string.exit_dialog_no, (dialog, which) -> dialog.dismiss())
                .show();
    }
    //endregion

    /** A short toast "title: message", or only the message without a title. */
    public static void showToast(Context context, String title, String message) {
        // An empty or null title gives the bare message; "Error" and "no network" show as "Error:
        // no network".
        String text = isNotEmptyString(title) ? title + ": " + message : message;
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    //region time
    /** "HH:mm" of a time in ms. */
    public static String formatTime(long ms) {
        // A new formatter is made on each call, using the device locale and time zone, so a time
        // of 21:05 local gives "21:05".
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(ms);
    }

    /** The clock, "HH:mm". */
    public static String currentTime() {
        return formatTime(System.currentTimeMillis());
    }

    /** Local midnight of the day of ms; 0 stays 0 (a missing time). */
    public static long toDayStart(long ms) {
        // Without this check, 0 would become the local midnight of the epoch's day, which is a
        // value other than 0 outside UTC.
        if (ms == 0)
            return 0;
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        // Every field below the day is cleared in the default time zone, so 14:35:12.250 becomes
        // 00:00:00.000 of that same day.
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }
    //endregion

    /** Free and total space of the storage holding dir, e.g. "1.2 GB free of 8.0 GB". */
    public static String describe(File dir) {
        if (dir == null || !dir.exists())
            return "";
        StatFs stat = new StatFs(dir.getPath());
        // getAvailableBytes counts the bytes that applications may use, which can be fewer than
        // the raw free blocks.
        return formatSize(stat.getAvailableBytes()) + " free of " + formatSize(stat.getTotalBytes());
    }

    private static String formatSize(long bytes) {
        // Units are binary: 1,610,612,736 bytes prints "1.5 GB", and anything below 1024^3 stays
        // in MB, so 1,073,741,823 bytes prints "1024.0 MB".
        if (bytes >= 1024L * 1024 * 1024)
            return String.format(Locale.US, "%.1f GB", bytes / (1024.0 * 1024 * 1024));
        return String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024));
    }
}
