/*
 * Holds the app's shared fixed values in one class: request codes, string ids for drawing elements
 * and undoable actions, grid and gesture tuning numbers, rangefinder protocol strings and
 * timeouts, preference keys, fragment tags, locale codes and help-screen drawable lists for each
 * language and orientation. Every field is static, so callers read values straight off the class
 * with no instance and no call order to respect. The nested enums name the drawing element kinds
 * and parent kinds, which Gson writes as the numbers in their SerializedName annotations, plus
 * door opening kinds, app directories and the steps of the drawing help walkthrough.
 * DoorOpeningType and DrawingHelpState turn stored ordinals back into constants, logging through
 * Timber and returning null when an ordinal is out of range.
 */
package pl.renranor.arcadia.drafter.global;

import com.google.gson.annotations.SerializedName;

import pl.renranor.arcadia.drafter.R;

import timber.log.Timber;

/**
 * Class holding global constants. Cosmetic constants are also saved here.
 */
public class Constants {

    /**
     * Request codes take the distinct values 1 through 6; a result handler can tell requests apart
     * only while each code stays unique, so a new request needs a value not already used here.
     */
    public static final int requestImageCapture = 1;
    public static final int requestSendEmail = 2;
    public static final int requestEnableBT = 3;
    public static final int requestCoarseLocationPermission = 4;
    public static final int requestAllPermissions = 5;
    public static final int requestEnableLocation = 6;

    /**
     * MIME type of a whole email message as defined for message/rfc822, suitable as the type of an
     * outgoing mail intent.
     */
    public static final String emailMsgType = "message/rfc822";

    /**
     * Element ids are plain string keys; wallId, doorId, holeId and windowId equal
     * DrawElementType.toString() for the matching constant, but customObjectId and noTypeElementId
     * do not (toString gives "custom object" and "no type"), so the two kinds of string cannot be
     * swapped for those two types.
     */
    public static final String customObjectId = "customObject";
    public static final String wallId = "wall";
    public static final String doorId = "door";
    public static final String holeId = "hole";
    public static final String windowId = "window";
    public static final String noTypeElementId = "no_type_element";
    public static final String overlappingSegmentId = "overlapping_segment";

    /**
     * Each action id differs from every other one, which keeps ids of different actions from ever
     * matching; compound and simple variants of the same action have separate ids.
     */
    public static final String addElementActionId = "add_element_action";
    public static final String removeElementCompoundActionId =
            "remove_element_compound_action";
    public static final String removeElementActionId = "remove_element_action";
    public static final String modifyStateActionId = "modify_state_action";
    public static final String moveNodeActionId = "move_node_action";
    public static final String moveNodeCompoundActionId =
            "move_node_compound_action";
    public static final String moveParentCompoundActionId =
            "move_parent_compound_action";
    public static final String flipNodesActionId = "flip_nodes_action";
    public static final String setLengthActionId = "set_length_action";
    public static final String setLengthParentCompoundActionId =
            "set_length_parent_compound_action";

    /**
     * Multiplying this default by gridMultiplierStep twice gives 10000 × 10 × 10 = 1,000,000,
     * exactly maxGridFactorMultiplier.
     */
    public static final int defiGridMultiplier = 10000;
    // This assures no element can be placed at too big a distance
    public static final int maxGridFactorMultiplier = 1_000_000;
    /**
     * 200,000,000 sits well inside the int range and negating it for minGridBoundary cannot
     * overflow, so the grid bounds form the symmetric range from -200,000,000 to 200,000,000.
     */
    public static final int maxGridBoundary = 200_000_000;
    public static final int minGridBoundary = -maxGridBoundary;
    /**
     * A step of 10 means each step changes the multiplier by one order of magnitude, e.g. 10000 to
     * 100000.
     */
    public static final int gridMultiplierStep = 10;

    /**
     * Factor 0.1 takes a tenth of a screen dimension, e.g. 1080 becomes 108.
     */
    public static final float screenSizeGridFactor = 0.1f;

    /**
     * Both fallback dimensions are 800, so the fallback size is square whatever the orientation.
     */
    public static final int fragmentFallbackHeight = 800;
    public static final int fragmentFallbackWidth = 800;

    /**
     * Equal to the first entry of gridFactors, which holds 1 and 2.
     */
    public final static int defiGridFactor = 1;
    /**
     * Computed once in double precision from Math.PI; assigning it to a float needs an explicit
     * cast.
     */
    public final static double halfPi = Math.PI / 2;
    /**
     * The step-in threshold 1.1 lies above 1 and the step-out threshold 0.25 lies below it, so the
     * two thresholds never coincide.
     */
    public final static float gridStepInThreshold = 1.1f;
    public final static float gridStepOutThreshold = 0.25f;
    // How much fling movement depends on old velocity
    public final static float flingMovementFactor = -0.5f;
    // How much scroll movement depends on deltaX and deltaY
    public final static float scrollMovementFactor = 0.75f;
    /**
     * A 0.95 factor leaves a five percent margin, e.g. 1000 scaled by it becomes 950.
     */
    public final static float gridCenteringZoomOutLMarginFactor = 0.95f;

    // Fab animation duration in ms
    public final static int fabFadeDuration = 200;

    // Leica
    public static final String leicaCharsetId = "US-ASCII";
    /**
     * UUID kept in string form; the other UUID constant in this group holds exactly the same
     * string.
     */
    public static final String oldLeicaUuid =
            "00001101-0000-1000-8000-00805f9b34fb";
    /**
     * Two characters, carriage return then line feed, that end each message in this text exchange.
     */
    public static final String leicaEOM = "\r\n";
    public static final String leicaStandardResponse = "?";
    public static final String leicaConfirmCmd = "cfm";
    public static final String boschGLM100Uuid =
            "00001101-0000-1000-8000-00805f9b34fb";
    /**
     * Each row lists the name fragments of one device pattern; rows hold two or three strings, so
     * code must walk each row by its own length rather than by a fixed count.
     */
    public static final String[][] rangefinderNamePatterns = new String[][]{
            {"DISTO", "A6"},
            {"DISTO", "D3"},
            {"BOSCH", "GLM", "100"}
    };
    /**
     * The base name alone, which is also the first fragment of the first two rows of
     * rangefinderNamePatterns.
     */
    public static final String oldLeicaBaseNamePattern = "DISTO";
    public static final String leicaKeyMsgId = "5000";
    public static final String leicaDistanceMsgId = "31..";
    public static final int leicaWordMsgSize = 16;
    /**
     * Valid measurements lie between 0.001 and 1000; the lower bound equals equalityEps and
     * matches the three decimal places of nRoundingPlacesForMeasurement, since 10^-3 = 0.001.
     */
    public static final float minMeasurementM = 1e-3f;
    public static final float maxMeasurementM = 1e3f;
    public static final float equalityEps = 0.001f;
    public static final int bluetoothBufSize = 1024;
    public static final float textSizeFactor = 0.2f;
    public static final float maxTextSizeFactor = 0.04f;
    public static final float textMarginFactor = 0.15f;
    /**
     * Fixed two-entry flag array, index 0 false and index 1 true; final fixes only the array
     * reference, as for every array here, so callers must not write to its elements or every other
     * reader would see the change.
     */
    public static final boolean[] newLeicaBluetoothPermissions = new boolean[]{
            false,
            true
    };
    /**
     * Three decimal places means rounding to the nearest thousandth, e.g. 2.34567 becomes 2.346.
     */
    public static final int nRoundingPlacesForMeasurement = 3;
    /**
     * Wall is the first DrawElementType constant, so Gson writes this default as "0".
     */
    public static final DrawElementType defaultDrawElementType =
            DrawElementType.Wall;
    /**
     * This timeout is a long of 15,000 while the other rangefinder timeout below is an int of
     * 7,500, half as long; mind the type when passing both to the same method.
     */
    public static final long newLeicaTimeoutMs = 15_000;
    public static final int boschTimeoutMs = 7_500;
    /**
     * Sentinel -1 for an absent length, in float and int forms; real measurements start at
     * minMeasurementM (0.001), so -1 can never be mistaken for one.
     */
    public static final float noLength = -1f;
    public static final int noLengthI = -1;
    public static final float maxZoomThreshold = 2f;
    /**
     * Package-private, unlike most keys here, so it is visible only inside
     * pl.renranor.arcadia.drafter.global.
     */
    static final String appLanguagePref = "def_languageMode";
    /**
     * Keys for message strings handed to dialogs; the size and position keys must stay different
     * so the two values do not overwrite each other.
     */
    public static final String dialogScrSizeMsg = "dialog_scr_size_msg";
    public static final String dialogScrPositionMsg =
            "dialog_scr_position_msg";

    /**
     * Preference keys must each stay distinct from every other preference key in this class, since
     * two equal keys would read and write the same stored entry.
     */
    public static final String newProjectIdPref = "new_project_id";
    public static final String activeProjectPref = "active_project";
    /**
     * Fragment tags are all distinct; a tag lookup returns whichever fragment carries the tag, so
     * reusing one would make two fragments indistinguishable.
     */
    public static final String settingsFragmentTag = "settings_fragment";
    public static final String projectsFragmentTag = "projects_fragment";
    public static final String roomsFragmentTag = "rooms_fragment";
    public static final String retainedFragmentTag = "retained_fragment";
    public static final String drawerFragmentTag = "drawer_fragment";
    /**
     * Unlike its neighbours this tag value ends in "_tag"; lookups depend only on the string, not
     * on the field name.
     */
    public static final String elementPropertiesFragmentTag =
            "element_properties_fragment_tag";
    public static final String typeDatabaseFragmentTag =
            "type_database_fragment";
    public static final String helpFragmentTag = "help_fragment";
    /**
     * Declared without public, like appLanguagePref, intersectingWallsPref, gridModePref,
     * compassRosePref and bluetoothPref, so only code in this package can use these keys directly.
     */
    static final String defSharingModePref = "def_sharing_mode";
    /**
     * 100, which is smaller than defiGridMultiplier (10000) by a factor of 100.
     */
    public static final int implicitGridMultiplier = 100;
    static final String intersectingWallsPref = "intersecting_walls";
    public static final int maxErrorLogSize = 4194304;
    public static final String typeFieldName = "classType";
    static final String gridModePref = "grid_mode";
    public static final int maxProjectSavingSnackbarTextViewLineCount = 3;
    public static final String iActiveItemMsg = "i_active_item_msg";
    public static final String navigationDrawerStateKey =
            "navigation_drawer_state";
    /**
     * Both follow and relative modes start off when no stored choice overrides these defaults.
     */
    public static final boolean defIsFollowModeOn = false;
    public static final boolean defIsRelativeModeOn = false;
    public static final float scaleIndicatorLengthFactor = 0.03f;
    /**
     * Stored as float so dividing an int by it yields a float, e.g. 1000 / 20 = 50.0 and 1000 / 40
     * = 25.0.
     */
    public static final float scaleIndicatorMarginXDivisor = 20;
    public static final float scaleIndicatorMarginYDivisor = 40;
    public static final int maxInstructionSnackbarTextViewLineCount = 3;
    static final String compassRosePref = "compass_rose";
    static final String bluetoothPref = "bluetooth";
    public static final String activeItemMsg = "active_item_msg";

    /**
     * "pl" and "cs" are ISO 639-1 language codes, and brazilLocaleCode likewise holds the language
     * code "pt" rather than a region code.
     */
    public static final String polishLocaleCode = "pl";
    public static final String czechLocaleCode = "cs";
    public static final String brazilLocaleCode = "pt";

    public static final String firstLaunchPref = "first_launch";
    public static final String drawingHelpStatePref = "drawing_help_state";
    public final static int nFlingDelayedSteps = 15;
    /**
     * One key each for Wall, Door, Hole, Window and CustomObject; DrawElementType.NoTypeElement
     * has no matching key here.
     */
    public static final String lastWallTypePref = "last_wall_type";
    public static final String lastDoorTypePref = "last_door_type";
    public static final String lastHoleTypePref = "last_hole_type";
    public static final String lastWindowTypePref = "last_window_type";
    public static final String lastCustomObjectTypePref =
            "last_custom_object_type";

    public static final float elementBelongingnessDistancePrecision = 5f;
    /**
     * Valid counts and indices start at 0, so -1 marks "none" for both sentinels.
     */
    public static final int noCount = -1;
    public static final int noIndexSelected = -1;
    /**
     * An Android FileProvider lookup succeeds only when the authority passed to it matches the one
     * the provider declares, so this string must stay in step with that declaration.
     */
    public static final String fileProviderAuthority =
            "pl.renranor.fileprovider";
    // About 10 degrees
    public static final float doorOpeningAngleRad = 0.174533f;
    /**
     * A half-width of 45, so the full range spans 90 around its center.
     */
    public static final float angleRangeHalf = 45f;

    /**
     * Grid factors 1 and 2; defiGridFactor equals the first entry.
     */
    public static final int[] gridFactors = new int[]{1, 2};

    /**
     * Help screens in display order; all six non-first-launch arrays list the same fifteen screens
     * in the same order, so position n shows the same screen for every language and orientation.
     */
    public static final int[] helpDrawablesPlVer = new int[]{
            R.drawable.help_2nav_scr_pl_ver,
            R.drawable.help_3drawing1_scr_pl_ver,
            R.drawable.help_4drawing2_scr_pl_ver,
            R.drawable.help_5drawing3_scr_pl_ver,
            R.drawable.help_6drawing4_scr_pl_ver,
            R.drawable.help_7drawing_node1_scr_pl_ver,
            R.drawable.help_8drawing_node2_scr_pl_ver,
            R.drawable.help_9drawing_wall_scr_pl_ver,
            R.drawable.help_10selecting_node_scr_pl_ver,
            R.drawable.help_11element_properties_scr_pl_ver,
            R.drawable.help_12drawing_elem_select_scr_pl_ver,
            R.drawable.help_13levels_scr_pl_ver,
            R.drawable.help_14levels_sel_scr_pl_ver,
            R.drawable.help_15projects_scr_pl_ver,
            R.drawable.help_16projects_sel_scr_pl_ver
    };

    /**
     * Same fifteen-screen order as helpDrawablesPlVer with the cs vertical images; a screen added
     * to one list must be added at the same position in the others to keep positions aligned.
     */
    public static final int[] helpDrawablesCSVer = new int[]{
            R.drawable.help_2nav_scr_cs_ver,
            R.drawable.help_3drawing1_scr_cs_ver,
            R.drawable.help_4drawing2_scr_cs_ver,
            R.drawable.help_5drawing3_scr_cs_ver,
            R.drawable.help_6drawing4_scr_cs_ver,
            R.drawable.help_7drawing_node1_scr_cs_ver,
            R.drawable.help_8drawing_node2_scr_cs_ver,
            R.drawable.help_9drawing_wall_scr_cs_ver,
            R.drawable.help_10selecting_node_scr_cs_ver,
            R.drawable.help_11element_properties_scr_cs_ver,
            R.drawable.help_12drawing_elem_select_scr_cs_ver,
            R.drawable.help_13levels_scr_cs_ver,
            R.drawable.help_14levels_sel_scr_cs_ver,
            R.drawable.help_15projects_scr_cs_ver,
            R.drawable.help_16projects_sel_scr_cs_ver
    };

    /**
     * Same fifteen-screen order as the other vertical lists, using the br images.
     */
    public static final int[] helpDrawablesBRVer = new int[]{
            R.drawable.help_2nav_scr_br_ver,
            R.drawable.help_3drawing1_scr_br_ver,
            R.drawable.help_4drawing2_scr_br_ver,
            R.drawable.help_5drawing3_scr_br_ver,
            R.drawable.help_6drawing4_scr_br_ver,
            R.drawable.help_7drawing_node1_scr_br_ver,
            R.drawable.help_8drawing_node2_scr_br_ver,
            R.drawable.help_9drawing_wall_scr_br_ver,
            R.drawable.help_10selecting_node_scr_br_ver,
            R.drawable.help_11element_properties_scr_br_ver,
            R.drawable.help_12drawing_elem_select_scr_br_ver,
            R.drawable.help_13levels_scr_br_ver,
            R.drawable.help_14levels_sel_scr_br_ver,
            R.drawable.help_15projects_scr_br_ver,
            R.drawable.help_16projects_sel_scr_br_ver
    };

    /**
     * Horizontal counterpart of helpDrawablesPlVer, fifteen screens in the same order so rotating
     * the device can keep the current position.
     */
    public static final int[] helpDrawablesPlHor = new int[]{
            R.drawable.help_2nav_scr_pl_hor,
            R.drawable.help_3drawing1_scr_pl_hor,
            R.drawable.help_4drawing2_scr_pl_hor,
            R.drawable.help_5drawing3_scr_pl_hor,
            R.drawable.help_6drawing4_scr_pl_hor,
            R.drawable.help_7drawing_node1_scr_pl_hor,
            R.drawable.help_8drawing_node2_scr_pl_hor,
            R.drawable.help_9drawing_wall_scr_pl_hor,
            R.drawable.help_10selecting_node_scr_pl_hor,
            R.drawable.help_11element_properties_scr_pl_hor,
            R.drawable.help_12drawing_elem_select_scr_pl_hor,
            R.drawable.help_13levels_scr_pl_hor,
            R.drawable.help_14levels_sel_scr_pl_hor,
            R.drawable.help_15projects_scr_pl_hor,
            R.drawable.help_16projects_sel_scr_pl_hor
    };

    public static final int[] helpDrawablesCSHor = new int[]{
            R.drawable.help_2nav_scr_cs_hor,
            R.drawable.help_3drawing1_scr_cs_hor,
            R.drawable.help_4drawing2_scr_cs_hor,
            R.drawable.help_5drawing3_scr_cs_hor,
            R.drawable.help_6drawing4_scr_cs_hor,
            R.drawable.help_7drawing_node1_scr_cs_hor,
            R.drawable.help_8drawing_node2_scr_cs_hor,
            R.drawable.help_9drawing_wall_scr_cs_hor,
            R.drawable.help_10selecting_node_scr_cs_hor,
            R.drawable.help_11element_properties_scr_cs_hor,
            R.drawable.help_12drawing_elem_select_scr_cs_hor,
            R.drawable.help_13levels_scr_cs_hor,
            R.drawable.help_14levels_sel_scr_cs_hor,
            R.drawable.help_15projects_scr_cs_hor,
            R.drawable.help_16projects_sel_scr_cs_hor
    };

    public static final int[] helpDrawablesBRHor = new int[]{
            R.drawable.help_2nav_scr_br_hor,
            R.drawable.help_3drawing1_scr_br_hor,
            R.drawable.help_4drawing2_scr_br_hor,
            R.drawable.help_5drawing3_scr_br_hor,
            R.drawable.help_6drawing4_scr_br_hor,
            R.drawable.help_7drawing_node1_scr_br_hor,
            R.drawable.help_8drawing_node2_scr_br_hor,
            R.drawable.help_9drawing_wall_scr_br_hor,
            R.drawable.help_10selecting_node_scr_br_hor,
            R.drawable.help_11element_properties_scr_br_hor,
            R.drawable.help_12drawing_elem_select_scr_br_hor,
            R.drawable.help_13levels_scr_br_hor,
            R.drawable.help_14levels_sel_scr_br_hor,
            R.drawable.help_15projects_scr_br_hor,
            R.drawable.help_16projects_sel_scr_br_hor
    };

    public static final int[] helpDrawablesEnVer = new int[]{
            R.drawable.help_2nav_scr_en_ver,
            R.drawable.help_3drawing1_scr_en_ver,
            R.drawable.help_4drawing2_scr_en_ver,
            R.drawable.help_5drawing3_scr_en_ver,
            R.drawable.help_6drawing4_scr_en_ver,
            R.drawable.help_7drawing_node1_scr_en_ver,
            R.drawable.help_8drawing_node2_scr_en_ver,
            R.drawable.help_9drawing_wall_scr_en_ver,
            R.drawable.help_10selecting_node_scr_en_ver,
            R.drawable.help_11element_properties_scr_en_ver,
            R.drawable.help_12drawing_elem_select_scr_en_ver,
            R.drawable.help_13levels_scr_en_ver,
            R.drawable.help_14levels_sel_scr_en_ver,
            R.drawable.help_15projects_scr_en_ver,
            R.drawable.help_16projects_sel_scr_en_ver
    };

    public static final int[] helpDrawablesEnHor = new int[]{
            R.drawable.help_2nav_scr_en_hor,
            R.drawable.help_3drawing1_scr_en_hor,
            R.drawable.help_4drawing2_scr_en_hor,
            R.drawable.help_5drawing3_scr_en_hor,
            R.drawable.help_6drawing4_scr_en_hor,
            R.drawable.help_7drawing_node1_scr_en_hor,
            R.drawable.help_8drawing_node2_scr_en_hor,
            R.drawable.help_9drawing_wall_scr_en_hor,
            R.drawable.help_10selecting_node_scr_en_hor,
            R.drawable.help_11element_properties_scr_en_hor,
            R.drawable.help_12drawing_elem_select_scr_en_hor,
            R.drawable.help_13levels_scr_en_hor,
            R.drawable.help_14levels_sel_scr_en_hor,
            R.drawable.help_15projects_scr_en_hor,
            R.drawable.help_16projects_sel_scr_en_hor
    };

    /**
     * Hello screen followed by the same fifteen screens as helpDrawablesPlVer, sixteen entries in
     * all, so each later screen sits one position further on than in the plain list.
     */
    public static final int[] helpDrawablesFirstLaunchPlVer = new int[]{
            R.drawable.help_1hello_pl_ver,
            R.drawable.help_2nav_scr_pl_ver,
            R.drawable.help_3drawing1_scr_pl_ver,
            R.drawable.help_4drawing2_scr_pl_ver,
            R.drawable.help_5drawing3_scr_pl_ver,
            R.drawable.help_6drawing4_scr_pl_ver,
            R.drawable.help_7drawing_node1_scr_pl_ver,
            R.drawable.help_8drawing_node2_scr_pl_ver,
            R.drawable.help_9drawing_wall_scr_pl_ver,
            R.drawable.help_10selecting_node_scr_pl_ver,
            R.drawable.help_11element_properties_scr_pl_ver,
            R.drawable.help_12drawing_elem_select_scr_pl_ver,
            R.drawable.help_13levels_scr_pl_ver,
            R.drawable.help_14levels_sel_scr_pl_ver,
            R.drawable.help_15projects_scr_pl_ver,
            R.drawable.help_16projects_sel_scr_pl_ver
    };

    /**
     * Sixteen entries, hello screen first, built like helpDrawablesFirstLaunchPlVer.
     */
    public static final int[] helpDrawablesFirstLaunchCSVer = new int[]{
            R.drawable.help_1hello_cs_ver,
            R.drawable.help_2nav_scr_cs_ver,
            R.drawable.help_3drawing1_scr_cs_ver,
            R.drawable.help_4drawing2_scr_cs_ver,
            R.drawable.help_5drawing3_scr_cs_ver,
            R.drawable.help_6drawing4_scr_cs_ver,
            R.drawable.help_7drawing_node1_scr_cs_ver,
            R.drawable.help_8drawing_node2_scr_cs_ver,
            R.drawable.help_9drawing_wall_scr_cs_ver,
            R.drawable.help_10selecting_node_scr_cs_ver,
            R.drawable.help_11element_properties_scr_cs_ver,
            R.drawable.help_12drawing_elem_select_scr_cs_ver,
            R.drawable.help_13levels_scr_cs_ver,
            R.drawable.help_14levels_sel_scr_cs_ver,
            R.drawable.help_15projects_scr_cs_ver,
            R.drawable.help_16projects_sel_scr_cs_ver
    };

    /**
     * Hello screen followed by the screens from help_3drawing1 onward, fifteen entries, one fewer
     * than the vertical first-launch lists, so positions after the first do not line up with
     * helpDrawablesFirstLaunchPlVer.
     */
    public static final int[] helpDrawablesFirstLaunchPlHor = new int[]{
            R.drawable.help_1hello_pl_hor,
            R.drawable.help_3drawing1_scr_pl_hor,
            R.drawable.help_4drawing2_scr_pl_hor,
            R.drawable.help_5drawing3_scr_pl_hor,
            R.drawable.help_6drawing4_scr_pl_hor,
            R.drawable.help_7drawing_node1_scr_pl_hor,
            R.drawable.help_8drawing_node2_scr_pl_hor,
            R.drawable.help_9drawing_wall_scr_pl_hor,
            R.drawable.help_10selecting_node_scr_pl_hor,
            R.drawable.help_11element_properties_scr_pl_hor,
            R.drawable.help_12drawing_elem_select_scr_pl_hor,
            R.drawable.help_13levels_scr_pl_hor,
            R.drawable.help_14levels_sel_scr_pl_hor,
            R.drawable.help_15projects_scr_pl_hor,
            R.drawable.help_16projects_sel_scr_pl_hor
    };

    public static final int[] helpDrawablesFirstLaunchCSHor = new int[]{
            R.drawable.help_1hello_cs_hor,
            R.drawable.help_3drawing1_scr_cs_hor,
            R.drawable.help_4drawing2_scr_cs_hor,
            R.drawable.help_5drawing3_scr_cs_hor,
            R.drawable.help_6drawing4_scr_cs_hor,
            R.drawable.help_7drawing_node1_scr_cs_hor,
            R.drawable.help_8drawing_node2_scr_cs_hor,
            R.drawable.help_9drawing_wall_scr_cs_hor,
            R.drawable.help_10selecting_node_scr_cs_hor,
            R.drawable.help_11element_properties_scr_cs_hor,
            R.drawable.help_12drawing_elem_select_scr_cs_hor,
            R.drawable.help_13levels_scr_cs_hor,
            R.drawable.help_14levels_sel_scr_cs_hor,
            R.drawable.help_15projects_scr_cs_hor,
            R.drawable.help_16projects_sel_scr_cs_hor
    };

    public static final int[] helpDrawablesFirstLaunchBRHor = new int[]{
            R.drawable.help_1hello_br_hor,
            R.drawable.help_3drawing1_scr_br_hor,
            R.drawable.help_4drawing2_scr_br_hor,
            R.drawable.help_5drawing3_scr_br_hor,
            R.drawable.help_6drawing4_scr_br_hor,
            R.drawable.help_7drawing_node1_scr_br_hor,
            R.drawable.help_8drawing_node2_scr_br_hor,
            R.drawable.help_9drawing_wall_scr_br_hor,
            R.drawable.help_10selecting_node_scr_br_hor,
            R.drawable.help_11element_properties_scr_br_hor,
            R.drawable.help_12drawing_elem_select_scr_br_hor,
            R.drawable.help_13levels_scr_br_hor,
            R.drawable.help_14levels_sel_scr_br_hor,
            R.drawable.help_15projects_scr_br_hor,
            R.drawable.help_16projects_sel_scr_br_hor
    };

    /**
     * Sixteen entries like the other vertical first-launch lists for pl and cs.
     */
    public static final int[] helpDrawablesFirstLaunchBRVer = new int[]{
            R.drawable.help_1hello_br_ver,
            R.drawable.help_2nav_scr_br_ver,
            R.drawable.help_3drawing1_scr_br_ver,
            R.drawable.help_4drawing2_scr_br_ver,
            R.drawable.help_5drawing3_scr_br_ver,
            R.drawable.help_6drawing4_scr_br_ver,
            R.drawable.help_7drawing_node1_scr_br_ver,
            R.drawable.help_8drawing_node2_scr_br_ver,
            R.drawable.help_9drawing_wall_scr_br_ver,
            R.drawable.help_10selecting_node_scr_br_ver,
            R.drawable.help_11element_properties_scr_br_ver,
            R.drawable.help_12drawing_elem_select_scr_br_ver,
            R.drawable.help_13levels_scr_br_ver,
            R.drawable.help_14levels_sel_scr_br_ver,
            R.drawable.help_15projects_scr_br_ver,
            R.drawable.help_16projects_sel_scr_br_ver
    };

    /**
     * Begins with the hello screen and then help_3drawing1, fifteen entries, while the pl, cs and
     * br vertical first-launch lists have sixteen; code must take the length from each array
     * itself.
     */
    public static final int[] helpDrawablesFirstLaunchEnVer = new int[]{
            R.drawable.help_1hello_en_ver,
            R.drawable.help_3drawing1_scr_en_ver,
            R.drawable.help_4drawing2_scr_en_ver,
            R.drawable.help_5drawing3_scr_en_ver,
            R.drawable.help_6drawing4_scr_en_ver,
            R.drawable.help_7drawing_node1_scr_en_ver,
            R.drawable.help_8drawing_node2_scr_en_ver,
            R.drawable.help_9drawing_wall_scr_en_ver,
            R.drawable.help_10selecting_node_scr_en_ver,
            R.drawable.help_11element_properties_scr_en_ver,
            R.drawable.help_12drawing_elem_select_scr_en_ver,
            R.drawable.help_13levels_scr_en_ver,
            R.drawable.help_14levels_sel_scr_en_ver,
            R.drawable.help_15projects_scr_en_ver,
            R.drawable.help_16projects_sel_scr_en_ver
    };

    public static final int[] helpDrawablesFirstLaunchEnHor = new int[]{
            R.drawable.help_1hello_en_hor,
            R.drawable.help_3drawing1_scr_en_hor,
            R.drawable.help_4drawing2_scr_en_hor,
            R.drawable.help_5drawing3_scr_en_hor,
            R.drawable.help_6drawing4_scr_en_hor,
            R.drawable.help_7drawing_node1_scr_en_hor,
            R.drawable.help_8drawing_node2_scr_en_hor,
            R.drawable.help_9drawing_wall_scr_en_hor,
            R.drawable.help_10selecting_node_scr_en_hor,
            R.drawable.help_11element_properties_scr_en_hor,
            R.drawable.help_12drawing_elem_select_scr_en_hor,
            R.drawable.help_13levels_scr_en_hor,
            R.drawable.help_14levels_sel_scr_en_hor,
            R.drawable.help_15projects_scr_en_hor,
            R.drawable.help_16projects_sel_scr_en_hor
    };

    /**
     * Gson writes each constant as the string in its SerializedName annotation, "0" or "1", so
     * renaming a Java constant keeps saved JSON readable while changing an annotation value does
     * not.
     */
    public static enum DrawElementParentType {
        @SerializedName("0")
        OnePointDrawElement,
        @SerializedName("1")
        MultiPointDrawElement
    }

    /**
     * JSON values "0" to "5" come from the annotations, so they do not depend on declaration
     * order.
     */
    public static enum DrawElementType {
        @SerializedName("0")
        Wall,
        @SerializedName("1")
        Door,
        @SerializedName("2")
        Hole,
        @SerializedName("3")
        Window,
        @SerializedName("4")
        NoTypeElement,
        @SerializedName("5")
        CustomObject;

        /**
         * values()[ordinal()] yields this constant itself, so the switch picks the text for this
         * value; every constant has a case, which leaves the empty-string default unreached.
         */
        public String toString() {
            switch (DrawElementType.values()[ordinal()]) {
                case Wall:
                    return "wall";
                case Door:
                    return "door";
                case Hole:
                    return "hole";
                case Window:
                    return "window";
                case NoTypeElement:
                    return "no type";
                case CustomObject:
                    return "custom object";
                default:
                    return "";
            }
        }
    }

    /**
     * No SerializedName annotations, so Gson writes the constant names, e.g. "InwardLeft", while
     * toString gives the snake-case form "inward_left".
     */
    public static enum DoorOpeningType {
        InwardLeft, InwardRight, OutwardLeft, OutwardRight;

        public String toString() {
            switch (DoorOpeningType.values()[ordinal()]) {
                case InwardLeft:
                    return "inward_left";
                case InwardRight:
                    return "inward_right";
                case OutwardLeft:
                    return "outward_left";
                case OutwardRight:
                    return "outward_right";
                default:
                    return "";
            }
        }

        /**
         * Returns the constant at the ordinal, e.g. 3 gives OutwardRight; any value below 0 or at
         * least 4 logs an error through Timber and returns null, so callers must handle null.
         */
        public static DoorOpeningType fromOrdinal(int ordinal) {

            if (ordinal >= 0 && ordinal < DoorOpeningType.values().length) {

                return DoorOpeningType.values()[ordinal];
            }

            Timber.e("Bad ordinal for DoorOpeningType");

            return null;
        }
    }

    public static enum AppDirectory {
        Pictures, Projects, Root, Temporary
    }

    /**
     * Seventeen steps in declaration order, PlaceWallNodeSingle1 at ordinal 0 through Finished at
     * 16; fromOrdinal and next both depend on this order, so inserting or moving a constant shifts
     * which step each ordinal maps to.
     */
    public static enum DrawingHelpState {
        PlaceWallNodeSingle1, PlaceWallNodeSingle2,
        PlaceWallNodeSingle3, PlaceWallNodeDouble4, SelectWall, EnterLength,
        SelectWallNode, MoveWallNode, ChangeToDoor, PlaceDoorNode1,
        PlaceDoorNode2, SelectDoor, SelectProperties, DismissProperties,
        ChangeLevel, Completed, Finished;

        /**
         * An out-of-range ordinal such as -1 or 17 logs an error and returns null instead of
         * throwing.
         */
        public static DrawingHelpState fromOrdinal(int ordinal) {

            if (ordinal >= 0 && ordinal < DrawingHelpState.values().length) {

                return DrawingHelpState.values()[ordinal];
            }

            Timber.e("Bad ordinal for DrawingHelpState");

            return null;
        }

        /**
         * Returns the step with the following ordinal: Completed (15) gives Finished (16), and
         * Finished gives itself because 16 + 1 reaches the length 17, so repeated calls settle on
         * Finished.
         */
        public DrawingHelpState next() {
            if (ordinal() + 1 >= DrawingHelpState.values().length) {

                return DrawingHelpState.Finished;
            }
            return DrawingHelpState.values()[ordinal() + 1];
        }
    }
}
