/*
 * Keeps the app's catalogue of named element types in memory: one map from type name to
 * ElementProperties for each of walls, doors, holes, windows and custom objects, plus a map of the
 * type name currently selected for each element kind. load fills the maps from JSON files in the
 * app root directory. If nothing came from the files, it falls back to bundled assets chosen by
 * locale, then reads the selections from the default SharedPreferences. save writes the same maps
 * and selections back. Between these calls the add, update, remove and query methods work on the
 * in-memory maps only, so changes are lost unless save is called.
 */
package pl.renranor.arcadia.drafter.global;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;

import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import pl.renranor.arcadia.drafter.R;
import pl.renranor.arcadia.drafter.model.ElementProperties;
import pl.renranor.arcadia.drafter.utility.FileUtil;

import timber.log.Timber;

public class ElementTypeCache {

    /**
     * Lazy holder: the single instance is built when getInstance first touches this class. JVM
     * class initialization guarantees it is built once, even if several threads call getInstance
     * together.
     */
    private static class SingletonHolder {
        private static final ElementTypeCache instance = new ElementTypeCache();
    }

    // ------------------------------------------------------------
    // methods

    public static ElementTypeCache getInstance() { return ElementTypeCache.SingletonHolder.instance; }

    /**
     * Private so getInstance is the only way in; every map starts empty and stays so until load is
     * called.
     */
    private ElementTypeCache() {}

    /**
     * Entries are merged into the existing maps with putAll and never cleared first, so calling
     * load twice keeps earlier entries and overwrites only names found again. A null context
     * leaves all state unchanged.
     */
    public synchronized void load(Context context) {
        if (context == null) {
            Timber.e("Failed to load with null context");
            return;
        }

        // prefer loading from files
        loadAllFromFiles(context);

        // load from assets if nothing was loaded from files
        if (wallTypes.isEmpty() &&
                doorTypes.isEmpty() &&
                holeTypes.isEmpty() &&
                windowTypes.isEmpty() &&
                curElementTypes.isEmpty() &&
                customObjectTypes.isEmpty()) {
            // The fallback runs only when every map is empty, curElementTypes included. If only
            // the wall file exists and has entries, doors, holes, windows and custom objects get
            // no asset defaults. On a repeated load, curElementTypes already holds the selections
            // read last time, so the assets are not consulted again.
            loadAllFromAssets(context);
        }

        // load current element types data from Shared Preferences
        loadCurElementTypesFromSP(context);
    }

    /**
     * Each of the five files is read on its own; a missing, unreadable or malformed file leaves
     * only its own map untouched while the others still load.
     */
    private synchronized void loadAllFromFiles(Context context) {
        // (try) wall...
        File wallFile = getFile(context, Constants.DrawElementType.Wall);
        loadMapFromFile(wallTypes, wallFile);

        // (try) door...
        File doorFile = getFile(context, Constants.DrawElementType.Door);
        loadMapFromFile(doorTypes, doorFile);

        // (try) hole...
        File holeFile = getFile(context, Constants.DrawElementType.Hole);
        loadMapFromFile(holeTypes, holeFile);

        // (try) window...
        File windowFile = getFile(context, Constants.DrawElementType.Window);
        loadMapFromFile(windowTypes, windowFile);

        // (try) customObject...
        File customObjectFile = getFile(context, Constants.DrawElementType.CustomObject);
        loadMapFromFile(customObjectTypes, customObjectFile);

        // The summary produced by toString counts four maps; custom object types do not appear in
        // it.
        Timber.i("Loaded all from files: %s", ElementTypeCache.this);
    }

    /**
     * A null file comes from getFile when the root directory cannot be obtained. An empty or
     * unreadable file and a JSON syntax error all leave map as it was, so a broken file never
     * wipes entries already loaded.
     */
    private synchronized void loadMapFromFile(Map<String, ElementProperties> map, File file) {
        if (file == null) {
            Timber.e("Bad file for loading");
            return;
        }

        // read from file
        String json = FileUtil.readFile(file);
        if (json == null || json.isEmpty()) {
            Timber.w("Failed to read from file");
            return;
        }

        // load types map from read json
        HashMap<String, ElementProperties> elementTypes = jsonToMap(json);
        // jsonToMap returns null on a syntax error; only a successful parse is merged, replacing
        // any entries with the same names.
        if (elementTypes != null) {
            map.putAll(elementTypes);
        }

        Timber.d("Loaded from file: %s", file.getAbsolutePath());
    }

    private synchronized void loadAllFromAssets(Context context) {
        String wallFileName, doorFileName, holeFileName, windowFileName, customObjectFileName;
        // Comparing through Locale on both sides picks the Polish asset set only when the current
        // default language is Polish. Every other language, including Czech and Brazilian, gets
        // the English set. The default is the one LocaleHelper installs with Locale.setDefault
        // once its setLocale has run.
        if (Locale.getDefault().getLanguage().equals(new Locale(Constants.polishLocaleCode).getLanguage())) {
            Timber.i("Loading PL asset files");
            wallFileName = context.getString(R.string.default_saved_types_wall_file_name_pl);
            doorFileName = context.getString(R.string.default_saved_types_door_file_name_pl);
            holeFileName = context.getString(R.string.default_saved_types_hole_file_name_pl);
            windowFileName = context.getString(R.string.default_saved_types_window_file_name_pl);
            customObjectFileName = context.getString(R.string.default_saved_types_custom_object_file_name_pl);
        }
        else {
            Timber.i("Loading EN (default) asset files");
            wallFileName = context.getString(R.string.default_saved_types_wall_file_name);
            doorFileName = context.getString(R.string.default_saved_types_door_file_name);
            holeFileName = context.getString(R.string.default_saved_types_hole_file_name);
            windowFileName = context.getString(R.string.default_saved_types_window_file_name);
            customObjectFileName = context.getString(R.string.default_saved_types_custom_object_file_name);
        }

        // (try) wall...
        loadMapFromAsset(wallTypes, wallFileName, context);

        // (try) door...
        loadMapFromAsset(doorTypes, doorFileName, context);

        // (try) hole...
        loadMapFromAsset(holeTypes, holeFileName, context);

        // (try) window...
        loadMapFromAsset(windowTypes, windowFileName, context);

        // (try) custom object...
        loadMapFromAsset(customObjectTypes, customObjectFileName, context);
    }

    /**
     * Follows the same merge rules as loadMapFromFile, but the JSON comes from the APK assets. An
     * asset name that cannot be opened raises IOException, which is logged and leaves map
     * unchanged.
     */
    private synchronized void loadMapFromAsset(Map<String, ElementProperties> map, String fileName, Context context) {
        // open json asset file
        AssetManager assetManager = context.getAssets();
        String json;
        try {
            InputStream inputStream = assetManager.open(fileName);
            json = FileUtil.readFromInputStream(inputStream);

            if (json == null || json.isEmpty()) {
                Timber.e("Failed to read from asset");
                return;
            }
            Timber.v("Read asset: %s", json);
        }
        catch (IOException e) {
            Timber.e(e, "Failed to open asset: %s", fileName);
            return;
        }

        // load types map from read json
        HashMap<String, ElementProperties> elementTypes = jsonToMap(json);
        if (elementTypes != null) {
            map.putAll(elementTypes);
        }

        Timber.i("Loaded from asset: %s", ElementTypeCache.this);
    }

    /**
     * Every one of the five kinds gets an entry afterwards, even without a stored preference,
     * because a missing key yields the empty string. For example, with no door preference saved,
     * curElementTypes maps Door to "" rather than to null.
     */
    private void loadCurElementTypesFromSP(Context context) {
        // get Shared Preferences
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (sharedPreferences == null) {
            Timber.e("Cannot load from null shared preferences");
            return;
        }

        // load current element types data from SP
        curElementTypes.put(Constants.DrawElementType.Wall, sharedPreferences.getString(Constants.lastWallTypePref, ""));
        curElementTypes.put(Constants.DrawElementType.Door, sharedPreferences.getString(Constants.lastDoorTypePref, ""));
        curElementTypes.put(Constants.DrawElementType.Hole, sharedPreferences.getString(Constants.lastHoleTypePref, ""));
        curElementTypes.put(Constants.DrawElementType.Window, sharedPreferences.getString(Constants.lastWindowTypePref, ""));
        curElementTypes.put(Constants.DrawElementType.CustomObject, sharedPreferences.getString(Constants.lastCustomObjectTypePref, ""));
    }

    /**
     * Files for all five kinds are rewritten from the current maps, then the selections go to
     * SharedPreferences; a null context does nothing. Each file is handled separately, so one
     * failed write does not stop the rest.
     */
    public synchronized void save(Context context) {
        if (context == null) {
            Timber.e("Failed to save with null context");
            return;
        }

        // (save) wall...
        File wallFile = getFile(context, Constants.DrawElementType.Wall);
        saveMapToFile(wallTypes, wallFile);

        // (save) door...
        File doorFile = getFile(context, Constants.DrawElementType.Door);
        saveMapToFile(doorTypes, doorFile);

        // (save) hole...
        File holeFile = getFile(context, Constants.DrawElementType.Hole);
        saveMapToFile(holeTypes, holeFile);

        // (save) window...
        File windowFile = getFile(context, Constants.DrawElementType.Window);
        saveMapToFile(windowTypes, windowFile);

        // (save) custom object...
        File customObjectFile = getFile(context, Constants.DrawElementType.CustomObject);
        saveMapToFile(customObjectTypes, customObjectFile);

        Timber.i("Saved all to files: %s", ElementTypeCache.this);

        saveCurElementTypesToSP(context);
    }

    private synchronized void saveMapToFile(Map<String, ElementProperties> map, File file) {
        if (file == null) {
            Timber.e("Bad file for saving");
            return;
        }
        // save types map to json
        String json = mapToJson(map);
        // Gson writes an empty map as {} rather than as an empty string. A kind whose types were
        // all removed is therefore still saved, replacing the old file with an empty object.
        if (json.isEmpty()) {
            Timber.e("Failed to create json for saving");
            return;
        }

        Timber.v("Exported to json: %s", json);

        // save to file
        if (FileUtil.writeToFile(file, json, true)) {
            Timber.d("Saved to file: %s", file.getAbsolutePath());
        }
        else {
            Timber.e("Failed to save to file: %s", file.getAbsolutePath());
        }
    }

    /**
     * apply() queues the write in the background, so this returns before the preferences reach
     * disk. A selection removed by tryRemoveType is read here as null, and putString with null
     * removes the key, so the next load sees an empty string for that kind.
     */
    private void saveCurElementTypesToSP(Context context) {
        // get Shared Preferences
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (sharedPreferences == null) {
            Timber.e("Cannot save to null shared preferences");
            return;
        }

        // save current element types data to SP
        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
        sharedPreferencesEditor.putString(Constants.lastWallTypePref, curElementTypes.get(Constants.DrawElementType.Wall));
        sharedPreferencesEditor.putString(Constants.lastDoorTypePref, curElementTypes.get(Constants.DrawElementType.Door));
        sharedPreferencesEditor.putString(Constants.lastHoleTypePref, curElementTypes.get(Constants.DrawElementType.Hole));
        sharedPreferencesEditor.putString(Constants.lastWindowTypePref, curElementTypes.get(Constants.DrawElementType.Window));
        sharedPreferencesEditor.putString(Constants.lastCustomObjectTypePref, curElementTypes.get(Constants.DrawElementType.CustomObject));
        // write data to shared preferences
        sharedPreferencesEditor.apply();
    }

    /**
     * Builds the path root/<type name string><extension string> from string resources; the file
     * does not have to exist yet. It returns null when the root directory is unavailable or the
     * kind is not one of the five, and both the loaders and saveMapToFile skip on null.
     */
    private File getFile(Context context, Constants.DrawElementType elementType) {
        // get path to root app directory
        File rootFile = FileUtil.getAppDirectory(Constants.AppDirectory.Root, context, false);
        if (rootFile == null) {
            Timber.e("Failed to obtain root directory");
            return null;
        }

        String fileName;
        switch (elementType) {
            case Wall: fileName = context.getString(R.string.type_database_file_name_wall) +
                    context.getString(R.string.type_database_file_extension); break;
            case Door: fileName = context.getString(R.string.type_database_file_name_door) +
                    context.getString(R.string.type_database_file_extension); break;
            case Hole: fileName = context.getString(R.string.type_database_file_name_hole) +
                    context.getString(R.string.type_database_file_extension); break;
            case Window: fileName = context.getString(R.string.type_database_file_name_window) +
                    context.getString(R.string.type_database_file_extension); break;
            case CustomObject: fileName = context.getString(R.string.type_database_file_name_custom_object) +
                    context.getString(R.string.type_database_file_extension); break;
            default:
                Timber.e("Bad element type");
                return null;
        }

        // get full path to file
        String filePath = rootFile.getAbsolutePath() + File.separator + fileName;
        return new File(filePath);
    }

    /**
     * Parses a JSON object whose keys are type names and whose values are ElementProperties, then
     * copies the result into a new HashMap to match the declared return type. A
     * JsonSyntaxException yields null, which the callers treat as nothing to merge.
     */
    private HashMap<String, ElementProperties> jsonToMap(String json) {
        Gson gson = new GsonBuilder().enableComplexMapKeySerialization().create();

        Type type = new TypeToken<Map<String, ElementProperties>>(){}.getType();
        HashMap<String, ElementProperties> map;
        try {
            // obtain map
            Map tmp = gson.fromJson(json, type);
            map = new HashMap<>(tmp);
        }
        catch (JsonSyntaxException e) {
            Timber.e(e, "Parsing map to json failed");
            map = null;
        }
        return map;
    }

    /**
     * Uses the same Gson settings as jsonToMap, so files written here parse back through it on the
     * next load.
     */
    private String mapToJson(Map<String, ElementProperties> map) {
        Gson gson = new GsonBuilder().enableComplexMapKeySerialization().create();
        return gson.toJson(map);
    }

    @Override
    public synchronized String toString() {
        return String.format(Locale.US, "#w = %d, #d = %d, #h = %d, #win = %d",
                wallTypes.size(), doorTypes.size(), holeTypes.size(), windowTypes.size());
    }

    /**
     * Returns the stored ElementProperties object itself, not a copy, so changes made to it alter
     * the cache and are written by the next save. The result is null for a null or unknown name.
     * elementType must not be null, since switching on a null enum throws.
     */
    public ElementProperties getElementPropertiesForTypeName(String typeName,
                                                             Constants.DrawElementType elementType) {
        if (typeName == null) {
            Timber.e("Null type name passed for getting properties");
            return null;
        }

        switch (elementType) {
            case Wall:
                return wallTypes.get(typeName);
            case Door:
                return doorTypes.get(typeName);
            case Hole:
                return holeTypes.get(typeName);
            case Window:
                return windowTypes.get(typeName);
            case CustomObject:
                return customObjectTypes.get(typeName);
            default:
                Timber.e("Bad element type (get properties)");
                return null;
        }
    }

    /**
     * Unlike getElementPropertiesForTypeName, this does not check typeName for null; HashMap
     * accepts a null key and reports false unless one was stored.
     */
    public boolean typeNameExists(String typeName, Constants.DrawElementType elementType) {
        switch (elementType) {
            case Wall:
                return wallTypes.containsKey(typeName);
            case Door:
                return doorTypes.containsKey(typeName);
            case Hole:
                return holeTypes.containsKey(typeName);
            case Window:
                return windowTypes.containsKey(typeName);
            case CustomObject:
                return customObjectTypes.containsKey(typeName);
            default:
                Timber.e("Bad element type (type exists)");
                return false;
        }
    }

    /**
     * Each name array is a fresh copy in HashMap iteration order, which is unspecified and may
     * change as types are added or removed.
     */
    public String[] getWallTypeNames() {
        return wallTypes.keySet().toArray(new String[0]);
    }

    public String[] getDoorTypeNames() {
        return doorTypes.keySet().toArray(new String[0]);
    }

    public String[] getHoleTypeNames() {
        return holeTypes.keySet().toArray(new String[0]);
    }

    public String[] getWindowTypeNames() {
        return windowTypes.keySet().toArray(new String[0]);
    }

    public String[] getCustomObjectTypeNames() { return customObjectTypes.keySet().toArray(new String[0]); }

    /**
     * Returns the live map, so a caller that puts a new selection into it changes what save writes
     * to SharedPreferences.
     */
    public Map<Constants.DrawElementType, String> getCurElementTypes() {
        return curElementTypes;
    }

    /**
     * Stores a copy made with the ElementProperties copy constructor, so later changes to the
     * caller's object do not reach the cache. Returns true only for a new name; an existing name
     * is still overwritten, and false is returned. properties must be non-null, and its
     * elementType must equal elementType or nothing is stored.
     */
    public boolean addType(String typeName,
                           Constants.DrawElementType elementType,
                           ElementProperties properties) {
        if (elementType != properties.elementType) {
            Timber.e("Bad element type for adding");
            return false;
        }

        ElementProperties tmp;
        switch (elementType) {
            case Wall:
                tmp = wallTypes.put(typeName, new ElementProperties(properties));
                return tmp == null;
            case Door:
                tmp = doorTypes.put(typeName, new ElementProperties(properties));
                return tmp == null;
            case Hole:
                tmp = holeTypes.put(typeName, new ElementProperties(properties));
                return tmp == null;
            case Window:
                tmp = windowTypes.put(typeName, new ElementProperties(properties));
                return tmp == null;
            case CustomObject:
                tmp = customObjectTypes.put(typeName, new ElementProperties(properties));
                return tmp == null;
            default:
                Timber.e("Bad element type (update type)");
                return false;
        }
    }

    /**
     * Stores a copy just as addType does, but with the result reversed. It returns true when the
     * name already existed and was replaced, and false when the name was new, in which case the
     * entry is still added. Example: updating an unknown wall name puts it into wallTypes and
     * returns false.
     */
    public boolean tryUpdateType(String typeName,
                                 Constants.DrawElementType elementType,
                                 ElementProperties properties) {
        if (elementType != properties.elementType) {
            Timber.e("Bad element type for updating");
            return false;
        }

        ElementProperties tmp;
        switch (elementType) {
            case Wall:
                tmp = wallTypes.put(typeName, new ElementProperties(properties));
                return tmp != null;
            case Door:
                tmp = doorTypes.put(typeName, new ElementProperties(properties));
                return tmp != null;
            case Hole:
                tmp = holeTypes.put(typeName, new ElementProperties(properties));
                return tmp != null;
            case Window:
                tmp = windowTypes.put(typeName, new ElementProperties(properties));
                return tmp != null;
            case CustomObject:
                tmp = customObjectTypes.put(typeName, new ElementProperties(properties));
                return tmp != null;
            default:
                Timber.e("Bad element type (update type)");
                return false;
        }
    }

    /**
     * Collects the non-empty image paths of every type of one kind, in map iteration order; each
     * imgPath must be non-null. Any kind outside the five returns an empty list, and a path shared
     * by two types appears twice.
     */
    public ArrayList<String> getAllTypeImgPaths(Constants.DrawElementType elementType) {
        ArrayList<String> imgPaths = new ArrayList<>();

        Collection<ElementProperties> typeCollection;
        switch (elementType) {
            case Wall:
                typeCollection = wallTypes.values();
                for (ElementProperties properties : typeCollection) {
                    if (!properties.imgPath.isEmpty()) {
                        imgPaths.add(properties.imgPath);
                    }
                }
                break;
            case Door:
                typeCollection = doorTypes.values();
                for (ElementProperties properties : typeCollection) {
                    if (!properties.imgPath.isEmpty()) {
                        imgPaths.add(properties.imgPath);
                    }
                }
                break;
            case Hole:
                typeCollection = holeTypes.values();
                for (ElementProperties properties : typeCollection) {
                    if (!properties.imgPath.isEmpty()) {
                        imgPaths.add(properties.imgPath);
                    }
                }
                break;
            case Window:
                typeCollection = windowTypes.values();
                for (ElementProperties properties : typeCollection) {
                    if (!properties.imgPath.isEmpty()) {
                        imgPaths.add(properties.imgPath);
                    }
                }
                break;
            case CustomObject:
                typeCollection = customObjectTypes.values();
                for (ElementProperties properties : typeCollection) {
                    if (!properties.imgPath.isEmpty()) {
                        imgPaths.add(properties.imgPath);
                    }
                }
                break;
            default:
                break;
        }

        return imgPaths;
    }

    /**
     * Also drops the current selection for that kind when it names the removed type. Returns true
     * only if the name was present; the selection check runs even when nothing was removed.
     */
    public boolean tryRemoveType(String typeName,
                                 Constants.DrawElementType elementType) {
        ElementProperties tmp;
        switch (elementType) {
            case Wall:
                tmp = wallTypes.remove(typeName);
                // The selection is null-checked first because its entry may be absent, for
                // instance after an earlier removal cleared it.
                if (curElementTypes.get(Constants.DrawElementType.Wall) != null &&
                        curElementTypes.get(Constants.DrawElementType.Wall).equals(typeName)) {
                    curElementTypes.remove(Constants.DrawElementType.Wall);
                    Timber.i("Cleared last element type on removing wall type: %s", typeName);
                }
                return tmp != null;
            case Door:
                tmp = doorTypes.remove(typeName);
                if (curElementTypes.get(Constants.DrawElementType.Door) != null &&
                        curElementTypes.get(Constants.DrawElementType.Door).equals(typeName)) {
                    curElementTypes.remove(Constants.DrawElementType.Door);
                    Timber.i("Cleared last element type on removing door type: %s", typeName);
                }
                return tmp != null;
            case Hole:
                tmp = holeTypes.remove(typeName);
                if (curElementTypes.get(Constants.DrawElementType.Hole) != null &&
                        curElementTypes.get(Constants.DrawElementType.Hole).equals(typeName)) {
                    curElementTypes.remove(Constants.DrawElementType.Hole);
                    Timber.i("Cleared last element type on removing hole type: %s", typeName);
                }
                return tmp != null;
            case Window:
                tmp = windowTypes.remove(typeName);
                if (curElementTypes.get(Constants.DrawElementType.Window) != null &&
                        curElementTypes.get(Constants.DrawElementType.Window).equals(typeName)) {
                    curElementTypes.remove(Constants.DrawElementType.Window);
                    Timber.i("Cleared last element type on removing window type: %s", typeName);
                }
                return tmp != null;
            case CustomObject:
                tmp = customObjectTypes.remove(typeName);
                if (curElementTypes.get(Constants.DrawElementType.CustomObject) != null &&
                        curElementTypes.get(Constants.DrawElementType.CustomObject).equals(typeName)) {
                    curElementTypes.remove(Constants.DrawElementType.CustomObject);
                    Timber.i("Cleared last element type on removing custom object type: %s", typeName);
                }
                return tmp != null;
            default:
                Timber.e("Bad element type (remove type)");
                return false;
        }
    }

    // ------------------------------------------------------------
    // fields
    private Map<String, ElementProperties> wallTypes = new HashMap<>();
    private Map<String, ElementProperties> doorTypes = new HashMap<>();
    private Map<String, ElementProperties> holeTypes = new HashMap<>();
    private Map<String, ElementProperties> windowTypes = new HashMap<>();
    private Map<String, ElementProperties> customObjectTypes = new HashMap<>();
    /**
     * Maps each element kind to its selected type name. It is filled from SharedPreferences by
     * load, trimmed by tryRemoveType and written back by save. Its values may be empty strings
     * when no selection was stored.
     */
    private Map<Constants.DrawElementType, String> curElementTypes = new HashMap<>();
}
