/*
 * Keeps one lazily created cache of user settings that are read from the default
 * SharedPreferences. It also holds static flags that mark progress through the permission,
 * Bluetooth, language, photo and recreate flows. loadValues first resets every cached field to
 * resource defaults and the system language, then overwrites those fields from stored preferences.
 * handlePreferenceChange reloads only the field whose key changed. The instance methods are
 * synchronized on the singleton, but the public static flags sit outside that lock. Loading the
 * language can write a default preference or restart the activity it is given.
 */
package pl.renranor.arcadia.drafter.global;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.util.Locale;

import pl.renranor.arcadia.drafter.R;
import pl.renranor.arcadia.drafter.managers.SharingManager;
import pl.renranor.arcadia.drafter.surface.DrawerSurface.DrawerSurfaceView;
import pl.renranor.arcadia.drafter.utility.StringUtil;

import timber.log.Timber;

public class UserPreferenceCache {
    public static boolean isAfterBtRequest = false;

    // Cached user preferences after launch
    private boolean isFirstLaunch;
    /**
     * Language the app should use. It starts as the system language and is written to the language
     * preference on first launch. It is replaced by the stored preference once a language change
     * has been handled.
     */
    private LocaleHelper.AppLanguage appLanguageEnum;
    public static boolean isOnHandlePermissionRequest = false;
    public static boolean isAfterPermissionRequest = false;
    public static boolean isAfterLocationPermissionDeny = false;
    /**
     * handlePreferenceChange sets this before it reloads the language, and loadDefLanguage applies
     * a stored language only while it is true; nothing in this class resets it.
     */
    public static boolean isAfterLanguageSet = false;
    public static boolean isAfterPhotoCapture = false;

    private Constants.DrawingHelpState drawingHelpState;
    private boolean useBluetooth;
    private boolean useCompassRose;
    private boolean intersectingWalls;
    private DrawerSurfaceView.GridModeType gridMode;
    private SharingManager.SharingModeType defSharingMode;

    public static boolean isAfterRecreate = false;
    public static boolean recreateAfterFirstLaunch = false;

    /**
     * Initialization-on-demand holder: the JVM creates the instance on the first getInstance call,
     * thread-safely and without explicit locking.
     */
    private static class SingletonHolder {
        private static final UserPreferenceCache instance = new UserPreferenceCache();
    }

    public static UserPreferenceCache getInstance() {
        return UserPreferenceCache.SingletonHolder.instance;
    }

    /**
     * Private so that getInstance is the only way to reach the cache; every field stays unset
     * until loadValues runs.
     */
    private UserPreferenceCache() {

    }

    /**
     * The getters take the same lock as the loaders, so a value is never read partway through
     * loadValues or handlePreferenceChange.
     */
    public synchronized boolean isFirstLaunch() { return isFirstLaunch; }

    public synchronized Constants.DrawingHelpState getDrawingHelpState() { return drawingHelpState; }

    public synchronized boolean getUseBluetooth() { return useBluetooth; }

    public synchronized boolean getUseCompassRose() { return useCompassRose; }

    public synchronized boolean getIntersectingWalls() { return intersectingWalls; }

    public synchronized DrawerSurfaceView.GridModeType getGridMode() { return gridMode; }

    public synchronized SharingManager.SharingModeType getDefSharingMode() { return defSharingMode; }

    public synchronized void loadValues(Context context, Activity activity) {
        // Defaults are loaded before the null check, so without SharedPreferences the cache still
        // holds resource defaults rather than null enums.
        loadDefaultValues(context);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (sharedPreferences == null) {
            Timber.e("Cannot load from null shared preferences");
            return;
        }

        loadIsFirstLaunch(sharedPreferences);
        loadDrawingHelpState(sharedPreferences);
        loadUseBluetooth(sharedPreferences);
        loadUseCompassRose(sharedPreferences);
        loadIntersectingWalls(sharedPreferences);
        loadGridMode(sharedPreferences);
        loadDefSharingMode(sharedPreferences);
        // Runs after loadIsFirstLaunch, so its fallback to the cached first-launch flag already
        // reflects the stored value.
        loadDefLanguage(sharedPreferences, context, activity);

        Timber.d("Loaded preference cache values: %s", this);
    }

    /**
     * Reloads only the field that matches the changed key. The first-launch and drawing-help keys
     * fall to the default branch and are logged as errors, so those two fields change only through
     * loadValues. A null key throws NullPointerException from the string switch.
     */
    public synchronized void handlePreferenceChange(SharedPreferences sp, String key, Context c,
                                                    Activity activity) {
        switch (key) {
            case Constants.bluetoothPref:
                loadUseBluetooth(sp);
                break;
            case Constants.compassRosePref:
                loadUseCompassRose(sp);
                break;
            case Constants.intersectingWallsPref:
                loadIntersectingWalls(sp);
                break;
            case Constants.gridModePref:
                loadGridMode(sp);
                break;
            case Constants.defSharingModePref:
                loadDefSharingMode(sp);
                break;
            case Constants.appLanguagePref:
                // Set before loading, so loadDefLanguage treats this as an explicit change and may
                // apply the new locale and restart the activity.
                isAfterLanguageSet = true;
                loadDefLanguage(sp, c, activity);
                break;
            default:
                Timber.e("Bad preference key = %s", key);
                break;
        }

        Timber.i("Handled preference change on key: %s", key);
    }

    @Override
    public synchronized String toString() {
        // Locale.US keeps the log text the same whatever the device locale is; the two enum fields
        // are printed by ordinal.
        return String.format(Locale.US, "[[ First launch = %b, use BT = %b, compass rose = %b, " +
                        "intersecting walls = %b, grid mode = %d, default sharing mode = %d ]]",
                isFirstLaunch, useBluetooth, useCompassRose, intersectingWalls, gridMode.ordinal(),
                defSharingMode.ordinal());
    }

    /**
     * isFirstLaunch defaults to true, so a missing stored flag counts as a first launch; the
     * drawing help state starts at ordinal 0.
     */
    private synchronized void loadDefaultValues(Context c) {
        isFirstLaunch = true;
        appLanguageEnum = LocaleHelper.getSystemLanguage(c);
        drawingHelpState = Constants.DrawingHelpState.fromOrdinal(0);
        useBluetooth = c.getResources().getBoolean(R.bool.pref_bluetooth_default);
        useCompassRose = c.getResources().getBoolean(R.bool.pref_compass_rose_default);
        intersectingWalls = c.getResources().getBoolean(R.bool.pref_intersecting_walls_default);
        gridMode = DrawerSurfaceView.GridModeType.fromOrdinal(c.getResources().getInteger(
                R.integer.pref_grid_mode_default));
        defSharingMode = SharingManager.SharingModeType.fromOrdinal(c.getResources().getInteger(
                R.integer.pref_def_sharing_mode_default));
        Timber.d("Loaded preference cache default values: %s", this);
    }

    private synchronized void loadIsFirstLaunch(SharedPreferences sp) {
        // Falls back to the current value, which loadValues has just reset to true.
        isFirstLaunch = sp.getBoolean(Constants.firstLaunchPref, isFirstLaunch);
    }

    private synchronized void loadDrawingHelpState(SharedPreferences sp) {
        // Unlike the boolean loaders, a missing key falls back to ordinal 0 instead of the cached
        // value.
        drawingHelpState = Constants.DrawingHelpState.fromOrdinal(sp.getInt(Constants.drawingHelpStatePref,
                0));
    }

    private synchronized void loadUseBluetooth(SharedPreferences sp) {
        // The current value, from resources or an earlier load, is the fallback, so a missing key
        // leaves the setting unchanged.
        useBluetooth = sp.getBoolean(Constants.bluetoothPref, useBluetooth);
    }

    private synchronized void loadUseCompassRose(SharedPreferences sp) {
        useCompassRose = sp.getBoolean(Constants.compassRosePref, useCompassRose);
    }

    private synchronized void loadIntersectingWalls(SharedPreferences sp) {
        intersectingWalls = sp.getBoolean(Constants.intersectingWallsPref, intersectingWalls);
    }

    private synchronized void loadGridMode(SharedPreferences sp) {
        // The grid mode is stored as a string and parsed here. For example, "2" becomes
        // fromOrdinal(2), while an empty or non-decimal string leaves the current grid mode in
        // place.
        String gridModeStr = sp.getString(Constants.gridModePref, "");
        if (!gridModeStr.isEmpty() && StringUtil.isDecimalInteger(gridModeStr)) {
            int gridModeInt = Integer.valueOf(gridModeStr);
            gridMode = DrawerSurfaceView.GridModeType.fromOrdinal(gridModeInt);
            Timber.d("Loaded grid mode, value = %d", gridModeInt);
        }
    }

    private synchronized void loadDefSharingMode(SharedPreferences sp) {
        // Parsed the same way as the grid mode: a blank or non-decimal string keeps the previous
        // sharing mode.
        String defSharingModeStr = sp.getString(Constants.defSharingModePref, "");
        if (!defSharingModeStr.isEmpty() && StringUtil.isDecimalInteger(defSharingModeStr)) {
            int defSharingModeInt = Integer.valueOf(defSharingModeStr);
            defSharingMode = SharingManager.SharingModeType.fromOrdinal(defSharingModeInt);
            Timber.d("Loaded default sharing mode, value = %d", defSharingModeInt);
        }
    }

    /**
     * On first launch stores the system language as the default language preference. Otherwise,
     * after the language preference was changed, applies it and restarts the activity if it
     * differs from the current app language.
     */
    private synchronized void loadDefLanguage(SharedPreferences sp, Context c, Activity activity) {
        // Reads the stored flag itself and falls back to the cached one, so it works both during
        // loadValues and after a later preference change.
        boolean isFirstLaunch = sp.getBoolean(Constants.firstLaunchPref, this.isFirstLaunch);
        if (isFirstLaunch) {
            //Set default language pref
            SharedPreferences.Editor editor = sp.edit();
            // The language preference holds the enum ordinal as a string, so ordinal 1 is written
            // as "1"; apply writes it asynchronously.
            editor.putString(Constants.appLanguagePref, Integer.toString(appLanguageEnum.ordinal()));
            editor.apply();
        } else {
            //Check preference language with app language
            LocaleHelper.AppLanguage appLanguage = LocaleHelper.getPrefsLanguage(c);
            // A plain startup load applies nothing here; a language is applied only after
            // handlePreferenceChange has set the flag and the stored language resolves.
            if (appLanguage != null && isAfterLanguageSet) {
                LocaleHelper.AppLanguage currentAppLanguage = LocaleHelper.getAppLanguage();
                appLanguageEnum = appLanguage;
                // The activity is restarted only when the language really differs, so choosing the
                // language that is already active does not recreate it.
                if (!currentAppLanguage.equals(appLanguage)) {
                    LocaleHelper.setLocale(c, LocaleHelper.getAppLanguageLocaleName(appLanguageEnum));
                    // The intent is taken before finish, and the activity is relaunched with it so
                    // that its views are built again under the new locale.
                    Intent intent = activity.getIntent();
                    activity.finish();
                    c.startActivity(intent);
                }
            }
        }
    }
}
