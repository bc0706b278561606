/*
 * Hosts the whole editing app in one activity. It swaps full-screen fragments for drawing,
 * projects, settings, type database and help into its containers, shows rooms and element
 * properties as dialog fragments, and acts as the single listener for those fragments, the
 * Bluetooth tools, the project manager and the sharing manager. onCreate locks the UI and takes
 * the project manager and Bluetooth state from a retained fragment when one survived recreation;
 * otherwise it starts an asynchronous project load and unlocks the UI only when that load reports
 * back. Static flags in UserPreferenceCache carry permission, language, camera and
 * Bluetooth-request state across restarts, and onResume reads them to decide whether to restart
 * itself. Lengths typed in meters or received in millimeters over Bluetooth reach the drawer
 * fragment as millimeters, while compassRoseState and refreshArrows decide which direction arrows
 * can be pressed, and ArgumentCache parks photo capture targets until the camera returns.
 */
package pl.renranor.arcadia.drafter;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.method.TextKeyListener;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import pl.renranor.arcadia.drafter.adapters.Grid.GridItem;
import pl.renranor.arcadia.drafter.adapters.Grid.GridItemAdapter;
import pl.renranor.arcadia.drafter.bluetooth.BluetoothState;
import pl.renranor.arcadia.drafter.bluetooth.BluetoothTools;
import pl.renranor.arcadia.drafter.fragments.DrawerFragment;
import pl.renranor.arcadia.drafter.fragments.ElementPropertiesFragment;
import pl.renranor.arcadia.drafter.fragments.HelpFragment;
import pl.renranor.arcadia.drafter.fragments.PreferenceViewFragment;
import pl.renranor.arcadia.drafter.fragments.ProjectsFragment;
import pl.renranor.arcadia.drafter.fragments.RetainedFragment;
import pl.renranor.arcadia.drafter.fragments.RoomsFragment;
import pl.renranor.arcadia.drafter.fragments.TypeDatabaseFragment;
import pl.renranor.arcadia.drafter.global.ActiveProjectSingleton;
import pl.renranor.arcadia.drafter.global.Constants;
import pl.renranor.arcadia.drafter.global.ElementTypeCache;
import pl.renranor.arcadia.drafter.global.LocaleHelper;
import pl.renranor.arcadia.drafter.global.UserPreferenceCache;
import pl.renranor.arcadia.drafter.managers.ProjectManager;
import pl.renranor.arcadia.drafter.managers.SharingManager;
import pl.renranor.arcadia.drafter.model.DrawElement2Point;
import pl.renranor.arcadia.drafter.model.ElementProperties;
import pl.renranor.arcadia.drafter.model.Project;
import pl.renranor.arcadia.drafter.model.Room;
import pl.renranor.arcadia.drafter.utility.BitmapUtil;
import pl.renranor.arcadia.drafter.utility.CollectionUtil;
import pl.renranor.arcadia.drafter.utility.FileUtil;
import pl.renranor.arcadia.drafter.utility.MathUtil;
import pl.renranor.arcadia.drafter.utility.Pair;
import pl.renranor.arcadia.drafter.utility.ProjectFileUtil;
import pl.renranor.arcadia.drafter.utility.ScopedStorageUtil;
import pl.renranor.arcadia.drafter.utility.StringUtil;

import timber.log.Timber;

/**
 * Every fragment, manager and tool gets this same instance as its listener, so each callback below
 * has to work out for itself which screen is active, usually through the isIn...Fragment checks
 * near the end of the class. The dismiss listener is used by the two dialog fragments.
 */
public class MainActivity extends AppCompatActivity implements
        DialogInterface.OnDismissListener, // ElementPropertiesFragment - onDismissed
        DrawerFragment.OnFragmentInteractionListener,
        ElementPropertiesFragment.OnFragmentInteractionListener,
        HelpFragment.OnFragmentInteractionListener,
        ProjectsFragment.OnFragmentInteractionListener,
        RoomsFragment.OnFragmentInteractionListener,
        TypeDatabaseFragment.OnFragmentInteractionListener,
        NavigationView.OnNavigationItemSelectedListener,
        GridItemAdapter.OnGridItemInteractionListener,
        BluetoothTools.OnBluetoothInteractionListener,
        ProjectManager.OnProjectManagerInteractionListener,
        SharingManager.OnSharingManagerInteractionListener {

    /**
     * Names the full-screen fragment being shown. onSaveInstanceState stores its ordinal in the
     * bundle and fromOrdinal turns it back into a constant, so reordering the constants changes
     * how bundles saved earlier are read.
     */
    private enum NavigationDrawerState {
        Drawing, Help, Projects, Settings,
        TypeDatabase;

        /**
         * Returns null instead of throwing for an out-of-range ordinal, for example -1 or 5 with
         * the five constants here. handleReloadingUIFromSavedState checks for that null and gives
         * up reloading.
         */
        public static NavigationDrawerState fromOrdinal(int ord) {

            if ((ord < 0) || (ord >= values().length)) {
                Timber.e("Bad ordinal for NavigationDrawerState");
                return null;
            }

            return MainActivity.NavigationDrawerState.values()[ord];
        }

        @Override
        public String toString() {

            // values()[ordinal()] is the constant itself, so this switches on this. The text is
            // used only in log messages, for example TypeDatabase prints as "type database"; the
            // default branch is not reached by any of the five constants.
            switch (MainActivity.NavigationDrawerState.values()[this.ordinal()]) {
                case Drawing:
                    return "drawing";
                case Help:
                    return "help";
                case Projects:
                    return "projects";
                case Settings:
                    return "settings";
                case TypeDatabase:
                    return "type database";
                default:
                    return "";
            }
        }
    }

    // ANDROID VIEWS
    @BindView(R.id.drawer_layout) DrawerLayout drawer;
    /**
     * Shown while a Bluetooth connection is being set up and hidden by updateBtIcon, by
     * unlockUIAfterLoading and by loadActiveProjectFromRetainedManager.
     */
    @BindView(R.id.main_progress_bar) ProgressBar mainProgressBar;
    @BindView(R.id.nav_view) NavigationView navigationView;
    @BindView(R.id.toolbar) Toolbar toolbar;
    /**
     * Shows the active room name while drawing and a fixed section title elsewhere; setMenuIcons
     * makes it clickable only in the drawing screen, where a click opens the rooms dialog.
     */
    @BindView(R.id.toolbar_title) TextView toolbarTitle;

    // FABS
    @BindView(R.id.fab_main) FloatingActionButton fabMain;
    /**
     * Child buttons that fan out from fabMain. openFabDrawElementMenu moves them out by their own
     * dimension offsets, closeFabDrawElementMenu moves them back, and onFabDrawElementClicked maps
     * each id to one drawing element type.
     */
    @BindView(R.id.fab_wall) FloatingActionButton fabWall;
    @BindView(R.id.fab_door) FloatingActionButton fabDoor;
    @BindView(R.id.fab_hole) FloatingActionButton fabHole;
    @BindView(R.id.fab_window) FloatingActionButton fabWindow;
    @BindView(R.id.fab_no_type_elem) FloatingActionButton fabNoTypeElem;
    @BindView(R.id.fab_custom_object) FloatingActionButton fabCustomObject;

    // COMPASS
    @BindView(R.id.compass_relative_switch_btn) ImageButton compassRelativeSwitchBtn;
    /**
     * Grid holding the eight direction arrows. Visibility is switched by the compass callbacks;
     * each arrow's activated, enabled and selected states are set only by refreshArrows from
     * compassRoseState.
     */
    @BindView(R.id.compass_rose) GridLayout compassRose;
    @BindView(R.id.compass_arrow_up) ImageButton compassArrowUp;
    @BindView(R.id.compass_arrow_right_up) ImageButton compassArrowRightUp;
    @BindView(R.id.compass_arrow_right) ImageButton compassArrowRight;
    @BindView(R.id.compass_arrow_right_down) ImageButton compassArrowRightDown;
    @BindView(R.id.compass_arrow_down) ImageButton compassArrowDown;
    @BindView(R.id.compass_arrow_left_down) ImageButton compassArrowLeftDown;
    @BindView(R.id.compass_arrow_left) ImageButton compassArrowLeft;
    @BindView(R.id.compass_arrow_left_up) ImageButton compassArrowLeftUp;

    // MEASUREMENT
    @BindView(R.id.measurement_et) EditText measurementET;
    /**
     * Its selected state is the only record of the move-start option. Both the typed and the
     * Bluetooth measurement paths pass it to drawerFragment.insertMeasurement, and
     * onMeasurementBoxFinished clears it.
     */
    @BindView(R.id.move_elem_start_btn) ImageButton moveElemStartBtn;
    /**
     * Row of actions for the element being measured; it is hidden for a new element and shown,
     * with the properties button where allowed, for an existing one.
     */
    @BindView(R.id.element_actions_layout) LinearLayout elementActionsLayout;
    @BindView(R.id.draw_elem_properties_btn) ImageButton drawElementPropertiesBtn;

    // OTHER VIEWS
    @BindView(R.id.root_view) View rootView;

    /**
     * Keeps the most recent confirmation or pairing dialog so that onPause can dismiss it; each
     * new dialog simply replaces the reference.
     */
    private AlertDialog alertDialog;

    // FRAGMENTS AND OTHER OBJECTS
    private DrawerFragment drawerFragment;
    /**
     * Created once and reused for every navigation to its screen, except that a restore from saved
     * state replaces them; the rooms and element properties dialogs are always created anew after
     * a restore.
     */
    private TypeDatabaseFragment typeDatabaseFragment;
    private ProjectsFragment projectsFragment;
    private RoomsFragment roomsFragment;
    private ElementPropertiesFragment elementPropertiesFragment;
    private HelpFragment helpFragment;

    /**
     * Headless fragment found by tag that holds the project manager and Bluetooth state across
     * recreation. onPause removes it only when the activity is finishing, so a later fresh start
     * builds both anew.
     */
    private RetainedFragment retainedFragment;
    /**
     * Either taken from the retained fragment or newly created in loadProjectManager; most project
     * and room callbacks read it without a null check.
     */
    private ProjectManager projectManager;

    /**
     * Replaced by loadBtTools, both at startup and after a disconnect, so other code must not hold
     * on to an older instance.
     */
    private BluetoothTools btTools;
    /**
     * Created in onCreate with this activity as both its context and its listener.
     */
    private SharingManager sharingManager;

    // BT MODULE
    private boolean btRequestDenied = false; // When the user denied BT enabling
    /**
     * Set when the user presses the toolbar Bluetooth icon. onResume and updateBtIcon then act as
     * if the Bluetooth preference were on; updateBtIcon clears it once a connection is made.
     */
    private boolean btRequestExplicit = false; // When the user clicked the icon to enable BT

    // mBluetoothIntent is used for turning on the adapter
    ActivityResultLauncher<Intent> mBluetoothIntent;
    /**
     * True while the system enable-Bluetooth screen is open, so onBluetoothNotEnabled does not
     * launch it a second time; both result paths clear it.
     */
    private boolean enableBtActivityActive = false;

    // SNACKBAR
    private Snackbar curSnackbar;

    // ACTION MODE
    private ActionMode actionMode;

    // FULLY LOADED PROJECTS
    private boolean areProjectsFullyLoaded = false;

    /**
     * When the drawer layout is locked upon loading, when we set its lock mode to unlocked, we don't
     * immediately have the drawer fragment loaded, so if we would immediately enable input on it,
     * it would crash on the null pointer (when clicking on the grid view and then trying to access it).
     * If the drawer fragment has not been initialized yet (it's set to null in this case), we set this
     * flag on true which will be finally checked after the drawer fragment is initialized.
     */
    private boolean enableInputOnDrawerFragmentInit = false;

    // FAB
    private boolean isFabDrawElementMenuOpen = false;

    // COMPASS ROSE
    private final CompassRoseState compassRoseState = new CompassRoseState();

    // BT ICON
    private BluetoothState.BluetoothStateType btIconState = BluetoothState.BluetoothStateType.Disconnected;

    // MENU
    private Menu menu;

    // PERMISIONS
    private boolean isReadPermissionGranted = false;
    /**
     * Set only by requestPermission from a direct permission check; the launcher callback in
     * onCreate does not change it.
     */
    private boolean isWritePermissionGranted = false;
    /**
     * Registered in onCreate, so requestPermission can launch it only after onCreate has
     * completed.
     */
    ActivityResultLauncher<String[]> mPermissionResultLauncher;

    // CAMERA
    ActivityResultLauncher<Intent> mCameraIntent;

    // EMAIL SENDING
    ActivityResultLauncher<Intent> mSendEmailLauncher;

    /**
     * Setup order matters here: views are bound first, then the UI is locked, the retained state
     * is found, preferences and tools are loaded, the project manager is obtained and finally the
     * fragments are placed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Timber.w("Activity CREATE, inState is set = %b", savedInstanceState != null);

        // Any Throwable from setup is caught below; the activity then shows a toast and finishes
        // instead of running half initialized.
        try {
            setContentView(R.layout.activity_main);

            // Binding must follow setContentView and come before lockUIOnLoading, which already
            // uses the bound drawer layout.
            ButterKnife.bind(this);

            // CRITICAL
            lockUIOnLoading();
            // Must run before loadBtTools and loadProjectManager, because both read the retained
            // fragment found or created here.
            handleRetainedFragment();
            // Loads the preference cache before any fragment is created;
            // handleLoadingUIFromFreshState reads isFirstLaunch from it.
            loadPreferences();
            loadBtTools();
            sharingManager = new SharingManager(this, this);
            // With a retained manager this unlocks the UI at once. Because the drawer fragment
            // does not exist yet at this point, unlockUIAfterLoading sets
            // enableInputOnDrawerFragmentInit, which the fragment setup in loadUI then consumes.
            loadProjectManager();
            // The bundle decides between reloading the screen recorded by onSaveInstanceState and
            // loading a fresh screen.
            loadUI(savedInstanceState);

            // Request permissions only on a fresh start, not after a recreate, a language change
            // or a permission request
            if (!UserPreferenceCache.isAfterRecreate && !UserPreferenceCache.isAfterLanguageSet && !UserPreferenceCache.isAfterPermissionRequest) {

                // On a fresh start with every permission already granted, handlePermissionsRequest
                // sets isAfterPermissionRequest, so the check just below clears both flags and the
                // first onResume neither restarts nor clears anything.
                handlePermissionsRequest();
                // Read by onResume: while this is true and no answer has arrived yet, onResume
                // takes its first branch and does not restart the activity.
                UserPreferenceCache.isOnHandlePermissionRequest = true;
            }
            // Reached in the instance started after a permission answer, where isAfterRecreate is
            // true and the request above was skipped. Clearing both flags ends the cycle, so this
            // instance's onResume takes its first branch and only resets isAfterRecreate.
            if (UserPreferenceCache.isAfterPermissionRequest) {

                UserPreferenceCache.isOnHandlePermissionRequest = false;
                UserPreferenceCache.isAfterPermissionRequest = false;
            }

            Timber.w("CREATE finished, density = %f", getResources().getDisplayMetrics().density);

            // The result map holds only the permissions that were asked for. Only the read entry
            // is copied back, and only when it is present, which keeps the Boolean unboxing below
            // away from a null.
            mPermissionResultLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), new ActivityResultCallback<Map<String, Boolean>>() {
                @Override
                public void onActivityResult(Map<String, Boolean> result) {

                    if (result.get(Manifest.permission.READ_EXTERNAL_STORAGE) != null)
                        isReadPermissionGranted = result.get(Manifest.permission.READ_EXTERNAL_STORAGE);
                }
            });

            // From Android Q onwards the capture is tracked by a MediaStore file name, before that
            // by a file Uri, so each version gets its own result handler.
            mCameraIntent = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                        handleImageCaptureQ(result);

                    } else {

                        handleImageCapture(result.getResultCode());
                    }
                }
            });

            // Same handling as the requestEnableBT case in onActivityResult, for launches through
            // this launcher.
            mBluetoothIntent = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {

                    Timber.w("Bluetooth result code = %d", result.getResultCode());

                    // Any result other than OK, including backing out of the system screen, counts
                    // as a denial; onResume then skips automatic loading until a later OK result.
                    btRequestDenied = (result.getResultCode() != RESULT_OK);

                    if (btRequestDenied) {

                        // Prevent enabling Bluetooth on app recreate again (after clicking "deny")
                        UserPreferenceCache.isAfterBtRequest = false;
                    }

                    // Clearing this allows onBluetoothNotEnabled to launch the system screen again
                    // later.
                    enableBtActivityActive = false;
                }
            });

            mSendEmailLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {

                    Timber.w("SendEmail result code = %d", result.getResultCode());

                    // Only an OK result is reported to the user; see handleEmailSent.
                    handleEmailSent(result.getResultCode());
                }
            });

        } catch (Throwable t) {
            // Logs with the throwable so the cause of the failed setup is kept in the log.
            Timber.e(t, "Failed to create main activity");
            Toast.makeText(this, getString(R.string.error_loading_app), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Checks read and write storage permissions separately, records each result in its field and
     * launches a single request for the missing ones only. For example, with read granted and
     * write denied the request contains only WRITE_EXTERNAL_STORAGE; with both granted nothing is
     * launched.
     */
    public void requestPermission() {

        boolean requiredPermissionGranted =ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        isReadPermissionGranted = requiredPermissionGranted;

        requiredPermissionGranted =ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        isWritePermissionGranted = requiredPermissionGranted;

        // Write is added before read, which is the order the system receives them in.
        List<String> permissionRequest = new ArrayList<>();

        if (!isWritePermissionGranted) {

            permissionRequest.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (!isReadPermissionGranted) {

            permissionRequest.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        if (!permissionRequest.isEmpty()) {

            // toArray with an empty array creates a correctly sized String array for the launcher.
            mPermissionResultLauncher.launch(permissionRequest.toArray(new String[0]));
        }
    }

    /**
     * Checks every permission this app uses, honouring the platform versions each one applies to,
     * and either marks the request as handled or asks for the whole list at once.
     */
    private void handlePermissionsRequest() {

        Timber.w("Android %d >= 6.0, checking all permissions", Build.VERSION.SDK_INT);

        // Every listed permission that applies to the platform version must be granted for the
        // first branch. If any one is missing, the whole list is requested under code 5. That code
        // is handled in onRequestPermissionsResult, which examines only the first result (coarse
        // location).
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED)
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED)
                && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED)
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED)
        ) {

            // All permissions are granted, mark the permission request as handled so that
            // onResume() does not recreate the activity
            if (!UserPreferenceCache.isAfterRecreate) {

                // This flag makes onCreate clear both permission flags straight away, so the first
                // onResume after a start with nothing missing does not restart the activity.
                UserPreferenceCache.isAfterPermissionRequest = true;
            }

        } else {

            // AT LEAST ONE OF THE PERMISSIONS IS DENIED
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.BLUETOOTH_SCAN,
                            Manifest.permission.BLUETOOTH_CONNECT,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.CAMERA,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_MEDIA_IMAGES,
                            Manifest.permission.READ_MEDIA_VIDEO},
                    Constants.requestAllPermissions);
        }

    }

    /**
     * Keeps the inflated menu so that setMenuIcons and updateBtIcon can reach it; both do nothing
     * while menu is still null, which is why the icons are set here again from the screen
     * currently shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.action_bar_main, menu);

        this.menu = menu;

        if (isInDrawerFragment()) {

            setMenuIcons(true);

        } else {

            setMenuIcons(false);
        }

        // Brings the Bluetooth icon in line with the current connection state as soon as the menu
        // exists.
        tryUpdateBtIcon();

        return true;
    }

    /**
     * Runs on every return to the foreground: it tries to bring up Bluetooth, refreshes the
     * drawing, applies the chosen language and then decides from the static flags whether to
     * restart the activity.
     */
    @Override
    public void onResume() {

        Timber.w("Activity RESUME");

        super.onResume();

        // The Bluetooth work is skipped entirely while the tools are missing.
        if (btTools != null) {

            if (!btTools.isBluetoothConnected()) {

                // Without coarse location nothing is initialised here; receivers are still
                // registered below.
                if (ContextCompat.checkSelfPermission(getApplicationContext(),
                        Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                    Timber.w("Bluetooth is not connected, initializing");

                    // init runs on every resume without a connection, before any attempt to load
                    // Bluetooth.
                    btTools.init();

                    // A denial of the system enable screen in this instance blocks automatic
                    // loading even when the preference is on; the toolbar icon still works, since
                    // onBluetoothIconClicked calls tryLoadBluetooth directly.
                    if (!btRequestDenied) {
                        if (UserPreferenceCache.getInstance().getUseBluetooth() || btRequestExplicit) {

                            Timber.i("Trying to load Bluetooth on resume");

                            // We'll here load Bluetooth if we enable Bluetooth in preferences or if we clicked
                            // the icon in the toolbar after disconnecting.
                            if (!btTools.tryLoadBluetooth()) {

                                Timber.w("Failed to initiate Bluetooth scan");
                            }
                        }
                    }
                }
            }

            // Paired with tryUnregisterReceivers or clear(true) in onPause, so receivers are
            // registered only while the activity is in the foreground.
            btTools.tryRegisterReceivers();
        }

        // The drawing surface is refreshed on every resume while a drawer fragment exists.
        if (drawerFragment != null) {

            Timber.i("Trying to refresh surface on resume");

            drawerFragment.refreshSurface();
        }

        // The saved language preference is turned into a Locale and made the default for the
        // process.
        LocaleHelper.AppLanguage lang = LocaleHelper.getPrefsLanguage(getApplicationContext());

        Locale locale = new Locale(LocaleHelper.getAppLanguageLocaleName(lang));
        Locale.setDefault(locale);

        // The base context configuration is updated in place, so strings loaded after this point
        // use the chosen language; attachBaseContext applies the locale once more at creation.
        Configuration config = getBaseContext().getResources().getConfiguration();
        config.locale = locale;

        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

        // && binds tighter than ||, so the first branch matches in two cases: no language change
        // is pending and this instance came from the restart below, or a permission request is
        // pending and not yet answered. It only clears isAfterRecreate, so a restarted instance
        // does not restart again. The second branch covers the return from the camera and from the
        // Bluetooth enable screen. The restart branch takes the first resume after a permission
        // answer or a language change. Any other resume, such as the return from the browser, the
        // email client or the Bluetooth settings screen, changes nothing.
        if (!UserPreferenceCache.isAfterLanguageSet && UserPreferenceCache.isAfterRecreate
                || UserPreferenceCache.isOnHandlePermissionRequest
                && !UserPreferenceCache.isAfterPermissionRequest) {

            // We do nothing here if we are after permission or language recreate
            UserPreferenceCache.isAfterRecreate = false;

        } else if (UserPreferenceCache.isAfterPhotoCapture || UserPreferenceCache.isAfterBtRequest) {

            // The photo flag is used up on the first resume after the camera. The Bluetooth flag
            // is cleared here only in a restarted instance, so onBluetoothNotEnabled keeps holding
            // back repeat requests after a plain return.
            UserPreferenceCache.isAfterPhotoCapture = false;

            // Returning from the photo capture or Bluetooth enabling activity, no recreate
            if (UserPreferenceCache.isAfterRecreate) {

                UserPreferenceCache.isAfterBtRequest = false;
            }

        } else if (UserPreferenceCache.isAfterPermissionRequest || UserPreferenceCache.isAfterLanguageSet) {

            // A full restart in place of recreate(). The new instance is created only after this
            // method returns on the main thread, so the static flags set below are already in
            // place when its onCreate and onResume run.
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            this.finish();

            UserPreferenceCache.isAfterLanguageSet = false;
            // Makes the new instance skip the permission request in onCreate and take the first
            // branch of its onResume, which clears this flag again, so the restart happens only
            // once.
            UserPreferenceCache.isAfterRecreate = true;

            // A restart during the first launch would otherwise lose the help screen;
            // handleLoadingUIFromFreshState shows help when either this flag or isFirstLaunch is
            // set.
            if (UserPreferenceCache.getInstance().isFirstLaunch()) {

                UserPreferenceCache.recreateAfterFirstLaunch = true;
            }
        }
    }

    /**
     * Saves and tears down per-pause state, then releases more when the activity is finishing than
     * when it is only going to the background.
     */
    @Override
    public void onPause() {

        Timber.w("Activity PAUSE");

        // Projects are saved on every pause, asynchronously, and only once they have been loaded;
        // see saveAllProjectsToStorage.
        saveAllProjectsToStorage();

        sharingManager.tryDismissSharingModePrompt();

        // Any confirmation dialog is closed on pause, so the user repeats the action after
        // returning.
        if (alertDialog != null && alertDialog.isShowing()) {

            alertDialog.dismiss();

            Timber.i("Alert dialog dismissed");
        }

        // When finishing for good, the retained fragment is removed so the next launch starts with
        // a new project manager and Bluetooth state, and Bluetooth is shut down synchronously.
        if (isFinishing()) {

            Timber.w("Activity is FINISHING");

            getSupportFragmentManager().beginTransaction().remove(retainedFragment).commit();

            Timber.w("Removed the retained fragment");

            // Synchronous disconnecting of all devices and unregistering of receivers
            btTools.clear(true);

            Timber.w("Cleared Bluetooth tools");

        } else {

            // When only pausing, Bluetooth stays connected and just the receivers registered in
            // onResume are released.
            btTools.tryUnregisterReceivers();
        }

        super.onPause();
    }

    /**
     * Stores which screen is showing, and parks the project manager and Bluetooth state in the
     * retained fragment for the next instance.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        Timber.w("Activity SAVE INSTANCE");

        MainActivity.NavigationDrawerState dState;

        // The screens are checked in a fixed order; anything not matched, including a moment with
        // no screen loaded, is saved as Settings.
        if (isInDrawerFragment()) {

            dState = MainActivity.NavigationDrawerState.Drawing;

        } else if (isInHelpFragment()) {

            dState = MainActivity.NavigationDrawerState.Help;

        } else if (isInProjectsFragment()) {

            dState = MainActivity.NavigationDrawerState.Projects;

        } else if (isInTypeDatabaseFragment()) {

            dState = MainActivity.NavigationDrawerState.TypeDatabase;

        } else {

            dState = MainActivity.NavigationDrawerState.Settings;
        }

        // The ordinal is read back by handleReloadingUIFromSavedState through
        // NavigationDrawerState.fromOrdinal.
        if (outState != null) {

            outState.putInt(Constants.navigationDrawerStateKey, dState.ordinal());

            Timber.w("Saved drawer state = %s", dState);
        }

        // Keep the project manager and the Bluetooth state in the retained fragment so they
        // survive the activity recreation
        if (retainedFragment != null) {

            // The same manager object is passed on, so the next instance continues with the
            // projects already in memory rather than reloading them from storage.
            retainedFragment.setProjectManager(projectManager);

            Timber.w("Saved project manager to the retained fragment");

            // The buffers are cleared and the old stream reader task dropped before the state is
            // stored; loadBtTools in the next instance puts this state into a fresh
            // BluetoothTools.
            btTools.getFullState().clearBuffers();
            btTools.tryClearOldLeicaStreamReaderTask();
            retainedFragment.setFullBluetoothState(btTools.getFullState());

            Timber.w("Saved full Bluetooth state to the retained fragment");

        } else {

            Timber.e("Retained fragment has not been initialized");
        }

        // The superclass call comes last, after the bundle entries and the retained fragment have
        // been filled in.
        super.onSaveInstanceState(outState);
    }

    // MAIN TOOLBAR INTERACTION ...................................................................

    @OnClick(R.id.toolbar_title)
    public void onToolbarTitleClicked(View view) {

        // Opens the rooms dialog from the toolbar title, after a series of guards, and fades out
        // the main button while the dialog is up.
        Timber.w("Toolbar title clicked");

        if (!isInDrawerFragment()) {

            Timber.e("Toolbar title clicked but not in drawer fragment");
            return;
        }

        if (roomsFragment == null) {

            Timber.e("Room list fragment requested but it is null");
            return;
        }

        // Clicks are ignored until the projects have loaded, since the rooms dialog lists rooms of
        // the active project.
        if (!areProjectsFullyLoaded) {

            Timber.w("Ignoring toolbar icon click, UI not fully loaded");
            return;
        }

        // A second click while the dialog is visible does nothing.
        if (roomsFragment.getDialog() != null && roomsFragment.getDialog().isShowing()) {

            Timber.w("The rooms fragment is already shown");
            return;
        }

        // The rooms fragment is registered but shows no dialog; it is dismissed so the next click
        // can show it cleanly.
        if (isInRoomsFragment()) {

            Timber.w("The rooms fragment is added but not shown, ignoring and dismissing");

            roomsFragment.dismiss();

            return;
        }

        // show() adds the dialog fragment under roomsFragmentTag, which is what isInRoomsFragment
        // looks for later.
        if (!roomsFragment.isAdded()) {

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fm.beginTransaction();

            roomsFragment.show(fragmentTransaction, Constants.roomsFragmentTag);
        }

        // Fade out the main fab while the rooms fragment is shown
        AlphaAnimation fadeOutAnimation = new AlphaAnimation(1f, 0f);
        // Fades alpha from 1 to 0 over fabFadeDuration. With setFillAfter(false) the button
        // returns to full alpha when the animation ends, so the listener hides it with GONE, and
        // onDismiss makes it VISIBLE again.
        fadeOutAnimation.setDuration(Constants.fabFadeDuration);
        fadeOutAnimation.setFillAfter(false);
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                fabMain.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // Any pending measurement box, compass rose and open button menu are closed before the
        // dialog covers the drawing.
        onMeasurementBoxFinished();
        onCompassRoseFinished();
        closeFabDrawElementMenu();
        setMainFabForCurrentElementType();

        // A failure to start the fade is only printed and does not stop the dialog from showing.
        try {
            fabMain.startAnimation(fadeOutAnimation);

        } catch (Exception ex) {

            ex.printStackTrace();
        }
    }

    /**
     * Undo from the toolbar; it needs the drawing screen and loaded projects.
     */
    public void onUndoIconClicked(MenuItem item) {

        if (!isInDrawerFragment()) {

            Timber.e("Undo icon clicked but not in drawer fragment");
            return;
        }

        if (!areProjectsFullyLoaded) {

            Timber.w("Ignoring undo icon click, projects not fully loaded");
            return;
        }

        // This undo receives the project manager, whereas the undo action on the drawing snackbar
        // calls the variant without arguments.
        drawerFragment.undo(projectManager);
    }

    /**
     * Recentres the drawing view; it has the same guards as undo.
     */
    public void onCenterCameraIconClicked(MenuItem item) {

        if (!isInDrawerFragment()) {

            Timber.e("Center camera icon clicked but not in drawer fragment");
            return;
        }

        if (!areProjectsFullyLoaded) {

            Timber.w("Ignoring center camera icon click, projects not fully loaded");
            return;
        }

        drawerFragment.centerCamera();
    }

    /**
     * Replaces the tools with a new instance, which picks up any state stored in the retained
     * fragment, then initialises it and registers receivers. It is called after a manual
     * disconnect and when the icon moves from Connected to Disconnected.
     */
    void initBtToolsAfterDisconnecting() {

        // Recreate the Bluetooth tools after the devices have been disconnected
        if (btTools != null) {

            loadBtTools();
            btTools.init();
            btTools.tryRegisterReceivers();
        }
    }

    /**
     * The icon works as a toggle: when both the icon and the tools report Disconnected it starts a
     * connection, otherwise it disconnects and builds new tools.
     */
    public void onBluetoothIconClicked(MenuItem item) {

        if (!areProjectsFullyLoaded) {

            Timber.w("Ignoring BT icon click, projects not fully loaded");
            return;
        }

        if ((btIconState == BluetoothState.BluetoothStateType.Disconnected) && btTools.isBluetoothDisconnected()) {

            // Lets onStartDiscoveryFailed ask to enable location again after the user refused it
            // earlier.
            UserPreferenceCache.isAfterLocationPermissionDeny = false;

            Timber.i("Bluetooth icon clicked");

            // Marks the request as user-initiated, so onResume and updateBtIcon treat Bluetooth as
            // wanted even with the preference off.
            btRequestExplicit = true;

            // Without coarse location only a failure toast is shown; no permission request is made
            // from here.
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                // Inform the user that the location permission has not been granted
                Toast.makeText(getApplicationContext(), getString(R.string.bt_enable_failed), Toast.LENGTH_LONG).show();

            } else {

                if (!btTools.tryLoadBluetooth()) {

                    Timber.w("Failed to initiate Bluetooth scan");
                }
            }

        } else {

            Timber.i("Clicking on the bluetooth icon when app is not disconnected");

            // After a disconnect, the new tools start from scratch rather than from this
            // instance's state.
            btTools.disconnectBluetooth();

            initBtToolsAfterDisconnecting();
        }
    }

    // FABS .......................................................................................

    @OnClick({R.id.fab_wall, R.id.fab_door, R.id.fab_hole, R.id.fab_window, R.id.fab_no_type_elem, R.id.fab_custom_object})
    public void onFabDrawElementClicked(View view) {

        // Sets the element type for the next element drawn, then resets the measuring UI around
        // it.
        if (!isInDrawerFragment()) {

            Timber.e("Fab draw elem clicked not in the drawer fragment");
            return;
        }

        // Each child button id maps to one element type; an unknown id is only logged, and the
        // steps after the switch still run.
        switch(view.getId()) {

            case R.id.fab_wall:
                drawerFragment.setDrawElementType(Constants.DrawElementType.Wall);
                break;
            case R.id.fab_door:
                drawerFragment.setDrawElementType(Constants.DrawElementType.Door);
                break;
            case R.id.fab_hole:
                drawerFragment.setDrawElementType(Constants.DrawElementType.Hole);
                break;
            case R.id.fab_window:
                drawerFragment.setDrawElementType(Constants.DrawElementType.Window);
                break;
            case R.id.fab_no_type_elem:
                drawerFragment.setDrawElementType(Constants.DrawElementType.NoTypeElement);
                break;
            case R.id.fab_custom_object:
                drawerFragment.setDrawElementType(Constants.DrawElementType.CustomObject);
                break;
            default:
                Timber.e("Bad fab id");
        }

        // Picking a new type drops the pending measurement and compass rose, collapses the menu
        // and puts the new type's icon on the main button.
        onMeasurementBoxFinished();
        onCompassRoseFinished();
        closeFabDrawElementMenu();
        setMainFabForCurrentElementType();
    }

    // COMPASS ROSE ................................................................................

    @OnClick({R.id.compass_arrow_up, R.id.compass_arrow_right_up, R.id.compass_arrow_right,
            R.id.compass_arrow_right_down, R.id.compass_arrow_down, R.id.compass_arrow_left_down,
            R.id.compass_arrow_left, R.id.compass_arrow_left_up})
    public void onCompassRoseArrowClicked(View view) {

        // The compass rose sets a drawing direction for a new element, or for a selected element
        // changes which way its nodes run.
        if (!isInDrawerFragment()) {

            Timber.e("Compass rose arrow clicked but not in drawer fragment");
            return;
        }

        // Straight arrows map to 0, 90, 180 and 270 degrees and slanted arrows to 45, 135, 225 and
        // 315, going clockwise from up in steps of 45. Straight arrows with an element selected
        // flip its nodes instead of setting an angle.
        switch (view.getId()) {

            case R.id.compass_arrow_up:

                Timber.i("Compass rose arrow clicked: UP");

                // This method sets the arrow as selected if return value is true, otherwise it's a no-op
                if (compassRoseState.trySelectArrow(CompassRoseState.CompassArrow.ArrowUp)) {

                    // With an element selected, the selected arrow decides its orientation by
                    // flipping nodes rather than by setting an angle.
                    if (compassRoseState.selectedElement != null) {

                        // If there is an element selected, flip its nodes
                        if (drawerFragment.flipSelectedElementNodes()) {

                            // The element direction changed, so the enabled arrows have to be reset
                            compassRoseState.setArrowsForSelectedElement();
                        }

                        // Slanted arrows stay inactive for a selected element
                        refreshArrows(false);

                    } else {

                        // 0 degrees is the up direction for the element being drawn.
                        drawerFragment.setDirectionAngle(0.0f);

                        // Here we should have a new element to be drawn, slanted arrows are
                        // inactive for doors, holes and windows
                        final Constants.DrawElementType elementType = drawerFragment.getDrawElementType();
                        // Slanted arrows stay active for walls, untyped elements and custom
                        // objects, and inactive for doors, holes and windows.
                        refreshArrows(elementType != Constants.DrawElementType.Door
                                && elementType != Constants.DrawElementType.Hole
                                && elementType != Constants.DrawElementType.Window);
                    }
                }

                break;

            // Slanted arrows set only an angle for the element being drawn and never flip nodes.
            case R.id.compass_arrow_right_up:

                Timber.i("Compass rose arrow clicked: RIGHT UP");

                if (compassRoseState.selectedElement != null) {

                    Timber.e("Slanted arrow was clicked for a selected element");
                }

                if (compassRoseState.trySelectArrow(CompassRoseState.CompassArrow.ArrowRightUp)) {

                    // 45 degrees points between up and right.
                    drawerFragment.setDirectionAngle(45.0f);

                    refreshArrows(true);
                }

                break;

            case R.id.compass_arrow_right:

                Timber.i("Compass rose arrow clicked: RIGHT");

                if (compassRoseState.trySelectArrow(CompassRoseState.CompassArrow.ArrowRight)) {

                    if (compassRoseState.selectedElement != null) {

                        if (drawerFragment.flipSelectedElementNodes()) {

                            compassRoseState.setArrowsForSelectedElement();
                        }

                        refreshArrows(false);

                    } else {

                        // 90 degrees, one quarter turn clockwise from up.
                        drawerFragment.setDirectionAngle(90.0f);

                        // Here we should have a new element to be drawn
                        final Constants.DrawElementType elementType = drawerFragment.getDrawElementType();
                        refreshArrows(elementType != Constants.DrawElementType.Door
                                && elementType != Constants.DrawElementType.Hole
                                && elementType != Constants.DrawElementType.Window);
                    }
                }

                break;

            case R.id.compass_arrow_right_down:

                Timber.i("Compass rose arrow clicked: RIGHT DOWN");

                if (compassRoseState.selectedElement != null) {

                    Timber.e("Slanted arrow was clicked for a selected element");
                }

                if (compassRoseState.trySelectArrow(CompassRoseState.CompassArrow.ArrowRightDown)) {

                    // 135 degrees, between right and down.
                    drawerFragment.setDirectionAngle(135.0f);

                    refreshArrows(true);
                }

                break;

            case R.id.compass_arrow_down:

                Timber.i("Compass rose arrow clicked: DOWN");

                if (compassRoseState.trySelectArrow(CompassRoseState.CompassArrow.ArrowDown)) {

                    if (compassRoseState.selectedElement != null) {

                        if (drawerFragment.flipSelectedElementNodes()) {

                            compassRoseState.setArrowsForSelectedElement();
                        }

                        refreshArrows(false);

                    } else {

                        // 180 degrees points straight down.
                        drawerFragment.setDirectionAngle(180.0f);

                        // Here we should have a new element to be drawn
                        final Constants.DrawElementType elementType = drawerFragment.getDrawElementType();
                        refreshArrows(elementType != Constants.DrawElementType.Door
                                && elementType != Constants.DrawElementType.Hole
                                && elementType != Constants.DrawElementType.Window);
                    }
                }

                break;

            case R.id.compass_arrow_left_down:

                Timber.i("Compass rose arrow clicked: LEFT DOWN");

                if (compassRoseState.selectedElement != null) {

                    Timber.e("Slanted arrow was clicked for a selected element");
                }

                if (compassRoseState.trySelectArrow(CompassRoseState.CompassArrow.ArrowLeftDown)) {

                    // 225 degrees, between down and left.
                    drawerFragment.setDirectionAngle(225.0f);

                    refreshArrows(true);
                }

                break;

            case R.id.compass_arrow_left:

                Timber.i("Compass rose arrow clicked: LEFT");

                if (compassRoseState.trySelectArrow(CompassRoseState.CompassArrow.ArrowLeft)) {

                    if (compassRoseState.selectedElement != null) {

                        if (drawerFragment.flipSelectedElementNodes()) {

                            compassRoseState.setArrowsForSelectedElement();
                        }

                        refreshArrows(false);

                    } else {

                        // 270 degrees points left.
                        drawerFragment.setDirectionAngle(270.0f);

                        // Here we should have a new element to be drawn
                        final Constants.DrawElementType elementType = drawerFragment.getDrawElementType();
                        refreshArrows(elementType != Constants.DrawElementType.Door
                                && elementType != Constants.DrawElementType.Hole
                                && elementType != Constants.DrawElementType.Window);
                    }
                }

                break;

            case R.id.compass_arrow_left_up:

                Timber.i("Compass rose arrow clicked: LEFT UP");

                if (compassRoseState.selectedElement != null) {

                    Timber.e("Slanted arrow was clicked for a selected element");
                }

                if (compassRoseState.trySelectArrow(CompassRoseState.CompassArrow.ArrowLeftUp)) {

                    // 315 degrees, between left and up.
                    drawerFragment.setDirectionAngle(315.0f);

                    refreshArrows(true);
                }

                break;

            default:
                Timber.e("Unknown compass arrow id");
                break;
        }
    }

    /**
     * Toggles relative mode; the button's selected state is the only copy kept here, and it is
     * passed on to the drawer fragment every time it changes.
     */
    @OnClick(R.id.compass_relative_switch_btn)
    public void onCompassRoseRelativeSwitchClicked(View view) {

        if (!isInDrawerFragment()) {

            Timber.e("Compass rose relative switch clicked");
            return;
        }

        Timber.i("Compass rose relative switch clicked");

        // The compass callbacks disable this button for selected elements and overlay elements, so
        // the toggle can only be used while a new, non-overlay element is being drawn.
        if (!compassRelativeSwitchBtn.isSelected()) {

            compassRelativeSwitchBtn.setSelected(true);
            drawerFragment.setRelativeMode(true);

            Timber.i("Switched relative mode to true");

        } else {

            compassRelativeSwitchBtn.setSelected(false);
            drawerFragment.setRelativeMode(false);

            Timber.i("Switched relative mode to false");
        }
    }

    // MEASUREMENT ................................................................................

    @OnClick(R.id.move_elem_start_btn)
    public void onMoveElementStartClicked() {

        if (!isInDrawerFragment()) {

            Timber.e("Move element start requested but no drawer fragment");
            return;
        }

        // Flips the option on each click; it is read only when a measurement is inserted.
        moveElemStartBtn.setSelected(!moveElemStartBtn.isSelected());

        Timber.i("Move element start button clicked, selected = %b", moveElemStartBtn.isSelected());
    }

    /**
     * Removes the element currently selected in the drawing.
     */
    @OnClick(R.id.remove_draw_elem_btn)
    public void onRemoveDrawElementClicked(View view) {

        if (!isInDrawerFragment()) {

            Timber.e("Remove draw element requested but no drawer fragment");
            return;
        }

        drawerFragment.removeSelectedElement();
    }

    /**
     * Opens the properties dialog for the selected element, preloaded with its type name, current
     * properties and same-typed elements; onDismiss writes the edited values back into the
     * drawing.
     */
    @OnClick(R.id.draw_elem_properties_btn)
    public void onDrawElementPropertiesClicked(View view) {

        // A dialog that already exists means the properties dialog is open, so a second click does
        // nothing.
        if (elementPropertiesFragment.getDialog() != null) {

            return;
        }

        if (!isInDrawerFragment() || elementPropertiesFragment == null) {

            Timber.e("Draw element properties requested but fragments are not initialized");
            return;
        }

        // Selected element type name may be empty string but not null
        String typeName = drawerFragment.getSelectedElementTypeName();
        // A null type name means there is no usable selection; an empty name is allowed.
        if (typeName == null) {

            Timber.e("Failed to get element type name");
            return;
        }

        // Without the platform's image read permission only a toast is shown; the properties dialog
        // still opens.
        if (ContextCompat.checkSelfPermission(this, Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ?
                Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE
        ) != PackageManager.PERMISSION_GRANTED) {

            Toast.makeText(this, R.string.photo_migration_failed, Toast.LENGTH_LONG).show();
        }

        // The properties are the values being edited; the same object goes to setElementProperties
        // and into the initial pair.
        ElementProperties properties = drawerFragment.getSelectedElementProperties();
        if (properties == null) {

            Timber.e("Failed to get element properties");
            return;
        }

        Timber.i("Draw element properties clicked for type name = %s", typeName);

        // Tells the shared argument cache that this dialog edits a drawn element, unlike
        // onElementPropertiesRequested, which sets false.
        ArgumentCache.getInstance().SetIsForSelectedElement(true);

        elementPropertiesFragment.setTypeName(typeName);
        // Supplies every drawn element of the same type across projects and actions.
        elementPropertiesFragment.setDrawElementsList(projectManager.getDrawElementsFromProjectsAndActions(properties.elementType));
        elementPropertiesFragment.setInitializedElement(new Pair<>(typeName, properties));
        elementPropertiesFragment.setElementProperties(properties);
        // The selected element's index is handed back unchanged by getSelectedElementIndex in
        // onDismiss and used there for the insert.
        elementPropertiesFragment.setSelectedElementIndex(drawerFragment.getSelectedElement());
        elementPropertiesFragment.setBackgroundFreezeHeavy(false);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();

        // Adding under elementPropertiesFragmentTag is what makes isInElementPropertiesFragment
        // true while the dialog is up.
        elementPropertiesFragment.show(fragmentTransaction, Constants.elementPropertiesFragmentTag);
    }

    // NAVIGATION MENU ............................................................................

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {

        // Screen items first unload whatever is loaded and then add the new screen, but only when
        // it is not already showing; share, error report and the web link leave the current screen
        // as it is.
        int itemId = item.getItemId();

        Timber.i("Navigation item selected, id = %d", itemId);

        switch (itemId) {

            case R.id.nav_projects:

                if (!isInProjectsFragment()) {

                    tryUnloadAllFragments();
                    loadProjectsFragment();
                }
                break;

            case R.id.nav_drawing:

                if (!isInDrawerFragment()) {

                    tryUnloadAllFragments();
                    loadDrawerFragment();
                }
                break;

            case R.id.nav_type_database:

                if (!isInTypeDatabaseFragment()) {

                    tryUnloadAllFragments();
                    loadTypeDatabaseFragment();
                }
                break;

            case R.id.nav_share:

                // Shares only the active project, by its index.
                shareProject(projectManager.getiActiveProject());
                break;

            case R.id.nav_settings:

                if (!isInSettingsFragment()) {

                    tryUnloadAllFragments();
                    loadSettingsFragment();
                }
                break;

            case R.id.nav_help:

                if (!isInHelpFragment()) {

                    tryUnloadAllFragments();
                    loadHelpFragment();
                }
                break;

            case R.id.nav_report_error:

                sharingManager.reportError();
                break;

            case R.id.nav_company:

                // Opens the URL stored in a string resource with whatever app handles ACTION_VIEW.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.company_url)));
                startActivity(browserIntent);
                break;

            default:

                Timber.e("Bad navigation item id = %d", itemId);
                break;
        }

        // The navigation drawer is closed for every item, and true marks the item as handled.
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    // ANDROID UI .................................................................................

    @Override
    public void onBackPressed() {

        // Back first closes the navigation drawer, then returns from any other screen to the
        // drawing, and only in the drawing asks before leaving the app.
        Timber.i("Back press recorded");

        if (drawer.isDrawerOpen(GravityCompat.START)) {

            drawer.closeDrawer(GravityCompat.START);

        } else if (!isInDrawerFragment()) {

            // Goes through onNavigationItemSelected, so the usual unload-and-load sequence runs,
            // and the menu highlight is updated to match.
            navigationView.getMenu().performIdentifierAction(R.id.nav_drawing, 0);
            navigationView.setCheckedItem(R.id.nav_drawing);

        } else {

            Timber.i("Prompting the user to quit");

            // The dialog is kept in alertDialog so onPause can close it.
            alertDialog = new AlertDialog.Builder(MainActivity.this)
                    .setMessage(getString(R.string.quit_prompt))
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

                        // The default back handling, which leaves the activity, runs only after
                        // the user confirms.
                        public void onClick(DialogInterface dialog, int which) {
                            // Continue normal app flow
                            MainActivity.super.onBackPressed();
                        }
                    })
                    .setNegativeButton(getString(R.string.no), null)
                    .show();
        }
    }

    // Called when a dialog fragment is dismissed
    @Override
    public void onDismiss(DialogInterface dialog) {

        // Shared dismiss listener for both dialog fragments; the rooms fragment is checked first,
        // then element properties.
        Timber.i("Fragment dialog has been dismissed");

        // isInRoomsFragment also requires the drawing screen, so this branch only runs from the
        // drawing.
        if (isInRoomsFragment()) {

            Timber.i("Rooms fragment dismissed, updating UI");

            // Brings back the main button hidden by the fade in onToolbarTitleClicked, and ends
            // any action mode the rooms dialog had started.
            fabMain.setVisibility(View.VISIBLE);
            onActionModeDestroyed();
            drawerFragment.onRoomsFragmentDismissed();

        } else if (isInElementPropertiesFragment()) {

            Timber.i("Element properties fragment dismissed");

            // The properties dialog can be opened from the drawing or from the type database; only
            // from the drawing are the edited values inserted into an element.
            if (isInDrawerFragment()) {

                Timber.i("Properties from drawer fragment, inserting");

                String typeName = elementPropertiesFragment.getCurrentTypeName();
                int selectedElementIndex = elementPropertiesFragment.getSelectedElementIndex();
                ElementProperties properties = elementPropertiesFragment.getCurrentElementProperties();

                // The type name, index and properties are read from the fragment as they are when
                // it closes.
                if (!drawerFragment.insertElementProperties(typeName, properties, selectedElementIndex)) {

                    Timber.e("Failed to insert element properties");
                }

                // After the insert, the measurement box and compass rose are closed so the drawing
                // returns to its idle state.
                onMeasurementBoxFinished();
                onCompassRoseFinished();

            } else if (isInTypeDatabaseFragment()) {

                Timber.i("Element properties from type database fragment dismissed");

            } else {

                Timber.e("Element properties fragment dismissed from a bad parent fragment");
            }

        } else {

            Timber.e("Unknown fragment dismissed");
        }
    }

    /**
     * Handles results of activities started with startActivityForResult or the location
     * resolution, as opposed to the launchers registered in onCreate.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Results for requests the element properties dialog started are forwarded to it and skip
        // the request-code switch below.
        if (ArgumentCache.getInstance().isElementPropertiesFragment) { // If the call is from Element Properties Fragment

            elementPropertiesFragment.onActivityResult(requestCode, resultCode, data);
            ArgumentCache.getInstance().SetElementPropertiesSet(false);

            return;
        }

        Timber.i("Activity result req code = %d, res code = %d", requestCode, resultCode);

        switch (requestCode) {

            // Goes through the pre-Q handler, which uses the file Uri cached in ArgumentCache.
            case Constants.requestImageCapture: // Capturing the photo
                handleImageCapture(resultCode);
                break;

            case Constants.requestSendEmail: // Sending the email

                handleEmailSent(resultCode);
                break;

            case Constants.requestEnableBT: // Enabling Bluetooth

                Timber.w("Bluetooth result code = %d", resultCode);

                // Same rule as the Bluetooth launcher in onCreate: anything other than OK counts
                // as a denial.
                btRequestDenied = (resultCode != RESULT_OK);

                if (btRequestDenied) {

                    // Prevent enabling Bluetooth on app recreate again (after clicking "deny")
                    UserPreferenceCache.isAfterBtRequest = false;
                }

                enableBtActivityActive = false;
                break;

            case Constants.requestCoarseLocationPermission: // Coarse location permission for Bluetooth

                Timber.w("Permissions result code = %d", resultCode);
                break;

            case Constants.requestAllPermissions: // All permissions requested on start

                Timber.w("Permissions result code = %d", resultCode);
                break;

            // Refusing the location settings dialog sets the flag that stops
            // onStartDiscoveryFailed asking again, until the Bluetooth icon is pressed.
            case Constants.requestEnableLocation: // Location settings resolution for the Bluetooth scan
                if (resultCode != RESULT_OK)
                    UserPreferenceCache.isAfterLocationPermissionDeny = true;
                break;

            default:

                Timber.e("Bad activity result request code: %d", requestCode);
                break;
        }
    }

    /**
     * Answers to requests made with ActivityCompat.requestPermissions: the start-up list from
     * handlePermissionsRequest and coarse location from onBluetoothPermissionNotGranted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                            @NonNull String[] permissions,
                                            @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Timber.i("Activity request permissions req code = %d", requestCode);

        switch (requestCode) {

            case Constants.requestAllPermissions: // All permissions requested on start

                // Only the first entry is examined; with an empty results array the request counts
                // as failed.
                if ((grantResults.length < 1) || (grantResults[0] != PackageManager.PERMISSION_GRANTED)) {

                    Timber.w("Failed to get all permissions");

                } else {

                    Timber.w("Obtained all permissions");
                }
                break;

            case Constants.requestCoarseLocationPermission: // Coarse location permission for Bluetooth

                // The coarse location request comes from the Bluetooth tools, so a grant retries
                // loading Bluetooth straight away.
                if ((grantResults.length < 1) || (grantResults[0] != PackageManager.PERMISSION_GRANTED)) {

                    Timber.w("Failed to get coarse location permission");

                } else {

                    Timber.w("Obtained coarse location permission, trying to load Bluetooth");

                    if (!btTools.tryLoadBluetooth()) {

                        Timber.w("Failed to initiate Bluetooth scan");
                    }
                }

                break;

            default:

                Timber.e("Bad activity request permissions code: %d", requestCode);
                break;
        }

        // Set for every permission answer, so the next onResume restarts the activity unless its
        // first branch matches.
        UserPreferenceCache.isAfterPermissionRequest = true;
    }

    // POLYMORPHIC INTERFACE INTERACTIONS .........................................................

    @Override
    public synchronized void onPropertyRequested(Constants.DrawElementType elementType, boolean forNewElement) {

        // Shows the properties actions for the element being drawn and collapses the element-type
        // menu.
        if (!isInDrawerFragment()) {

            Timber.e("Property box requested not in drawer fragment");
            return;
        }

        // View changes are posted to the UI thread because this synchronized callback may be
        // called from elsewhere; on the UI thread runOnUiThread runs at once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                drawElementPropertiesBtn.setVisibility(View.VISIBLE);
                elementActionsLayout.setVisibility(View.VISIBLE);
            }
        });

        closeFabDrawElementMenu();
        setMainFabForCurrentElementType();
    }

    @Override
    public synchronized void onMeasurementBoxRequested(float measurement, final Constants.DrawElementType selectedElementType, final boolean newElement) {

        // Opens the measurement box: empty for a new element, or filled with the current length in
        // meters for an existing one.
        if (!isInDrawerFragment()) {

            Timber.e("Measurement box requested not in drawer fragment");
            return;
        }

        Timber.i("Measurement box requested, length = %f", measurement);

        // A new element, or a non-positive length, leaves the box empty.
        String text2SetTmp = "";

        // Example: an existing element of 2345 mm divided by 1000 shows as 2.345.
        if (!newElement) {

            if (measurement <= 0.0f) {

                Timber.e("Bad length passed with a measurement box request");

            } else {

                // Convert millimeters to meters, rounded to 3 decimals
                final String text2Set = String.valueOf(MathUtil.roundFloat(measurement / 1000.0f, Constants.nRoundingPlacesForMeasurement));

                text2SetTmp = text2Set;
            }
        }

        // A final copy is needed so the anonymous Runnable can read the value.
        final String text2Set = text2SetTmp;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The hint names what is measured: length for walls and untyped elements, offset
                // for custom objects and width for every other type.
                if (selectedElementType == Constants.DrawElementType.Wall || selectedElementType == Constants.DrawElementType.NoTypeElement) {

                    measurementET.setHint(R.string.length_hint);
                } else if (selectedElementType == Constants.DrawElementType.CustomObject) {

                    measurementET.setHint(R.string.offset_hint);
                } else {

                    measurementET.setHint(R.string.width_hint);
                }

                measurementET.setText(text2Set);
                measurementET.setVisibility(View.VISIBLE);
                measurementET.requestFocus();
                // Places the cursor after the prefilled text so it can be edited from the end.
                measurementET.setSelection(text2Set.length()); // move the cursor to the end

                // A new element offers move-start except for untyped elements; an existing one
                // offers the properties button except for untyped elements, plus the action row.
                if (newElement) {

                    if (selectedElementType != Constants.DrawElementType.NoTypeElement)
                        moveElemStartBtn.setVisibility(View.VISIBLE);
                    else
                        moveElemStartBtn.setVisibility(View.GONE);

                    elementActionsLayout.setVisibility(View.GONE);
                } else {

                    moveElemStartBtn.setVisibility(View.GONE);
                    if (selectedElementType != Constants.DrawElementType.NoTypeElement)
                        drawElementPropertiesBtn.setVisibility(View.VISIBLE);
                    else
                        drawElementPropertiesBtn.setVisibility(View.GONE);
                    elementActionsLayout.setVisibility(View.VISIBLE);
                }

                // The soft keyboard is asked for only after the box is visible and focused.
                showSoftKeyboard();
            }
        });

        // This part runs on the calling thread and does not wait for the posted Runnable.
        closeFabDrawElementMenu();
        setMainFabForCurrentElementType();
    }

    @Override
    public void onMeasurementBoxFinished() {

        // Ends measuring: it clears the selection in the drawing, then empties and hides the box
        // and its actions on the UI thread.
        if (drawerFragment == null) {

            Timber.e("Measurement box finished but drawer fragment is null");
            return;
        }

        drawerFragment.clearSelectedElement();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Empties the text together with its input state.
                TextKeyListener.clear(measurementET.getText());
                measurementET.setVisibility(View.GONE);
                // The move-start option is turned off each time the box closes, so it never
                // carries over to the next measurement.
                moveElemStartBtn.setSelected(false);
                moveElemStartBtn.setVisibility(View.GONE);
                elementActionsLayout.setVisibility(View.GONE);

                hideSoftKeyboard();
            }
        });

        Timber.i("Measurement box finished");
    }

    @Override
    public void onMeasurementSuccessfullyInserted() {

        // Lets the Bluetooth tools drop a cached measurement action once the value has been used.
        if (btTools != null) btTools.clearCachedMeasurementAction();
    }

    // COMPASS ROSE ...............................................................................

    @Override
    public void onCompassRoseRequestedForSelectedElement(DrawElement2Point element) {

        // Shows the compass rose for an element already drawn, with straight arrows only and
        // relative mode off.
        Timber.i("Compass rose requested for element = %s", element);

        // The rose is shown only when the compass preference is on or Bluetooth is connected.
        if (!UserPreferenceCache.getInstance().getUseCompassRose()
                && (btTools == null || !btTools.isBluetoothConnected())) {

            Timber.i("Ignoring compass rose request for selected element");
            return;
        }

        // The arrows that can be used follow from the selected element, as computed by
        // setArrowsForSelectedElement.
        compassRoseState.selectedElement = element;
        compassRoseState.setArrowsForSelectedElement();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Relative mode is not available for a selected element
                compassRelativeSwitchBtn.setEnabled(false);
                // Slanted arrows are never active for a selected element.
                refreshArrows(false);
                compassRose.setVisibility(View.VISIBLE);
            }
        });

        Timber.i("Compass rose set visible");
    }

    @Override
    public boolean onCompassRoseRequestedForNewElement(CompassRoseState.CompassArrow enabledArrows, boolean isElementOverlay) {

        // Returns false when the rose is not shown, so the caller can tell the request was
        // ignored.
        Timber.i("Compass rose requested for new element, enabled = %s", enabledArrows);

        if (!UserPreferenceCache.getInstance().getUseCompassRose()
                    && (btTools == null || !btTools.isBluetoothConnected())) {

            Timber.i("Ignoring compass rose request for new element");
            return false;
        }

        compassRoseState.enabledArrows = enabledArrows;
        // Drops any arrow selected for the previous element, so refreshArrows shows none as
        // selected.
        compassRoseState.selectedArrow = CompassRoseState.CompassArrow.ArrowNone; // Reset any previous state

        // Overlay elements get neither relative mode nor slanted arrows.
        if (isElementOverlay) {

            compassRelativeSwitchBtn.setEnabled(false);
            refreshArrows(false);
            Timber.i("Refreshed arrows for new overlay element");
        } else {

            compassRelativeSwitchBtn.setEnabled(true);
            refreshArrows(true);
            Timber.i("Refreshed arrows for new non-overlay element");
        }

        // Set selected element to null since we may have some previous drawn element selected
        compassRoseState.selectedElement = null;

        // Unlike the selected-element request, this sets the visibility directly rather than
        // posting it to the UI thread.
        compassRose.setVisibility(View.VISIBLE);

        Timber.i("Compass rose set visible");

        return true;
    }

    @Override
    public void onCompassRoseFinished() {

        // Hides the rose and, when no drawn element is selected, clears the direction for the next
        // element.
        if (drawerFragment == null) {

            Timber.e("Compass rose finished but drawer fragment is null");
            return;
        }

        Timber.w("Compass rose finished");

        // The hide is posted; the angle reset below runs without waiting for it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                compassRose.setVisibility(View.GONE);
            }
        });

        // Clear direction angle for a new drawing element if no element is selected
        if (compassRoseState.selectedElement == null) {

            Timber.i("Clearing direction angle");

            drawerFragment.setDirectionAngle(-1.0f);
        }
    }

    // DRAWER FRAGMENT CALLBACKS ..................................................................

    @Override
    public void onSurfaceInitialized() {

        // Once the drawing surface exists, the main button can show the current element type.
        setMainFabForCurrentElementType();
    }

    @Override
    public void onSurfaceRefreshRequested() {

        if (drawerFragment != null) drawerFragment.refreshSurface();
    }

    @Override
    public void onDrawingElementTypeChanged(Constants.DrawElementType type) {

        // A type that does not match is only logged; the button still follows the fragment's type.
        if (drawerFragment.getDrawElementType() != type) {

            Timber.e("Bad element type passed after change");
        }

        setMainFabForCurrentElementType();
    }

    @Override
    public void onShowSnackbarRequested(String msg, int length) {

        // No extra text and no anchor view, so the snackbar attaches to rootView.
        showInfoSnackbar(msg, null, length, null);
    }

    @Override
    public void onShowSnackbarWithUndoRequested(String msg) {

        showDrawingUndoSnackbar(msg);
    }

    @Override
    public void onShowInstructionSnackbarRequested(String msg, boolean vCentered, boolean pBgn) {

        showInstructionSnackbar(msg, vCentered, pBgn);
    }

    @Override
    public void onDismissSnackbarRequested() {

        hideCurrentSnackbar();
    }

    @Override
    public boolean isBluetoothConnected() {

        // False whenever the tools are missing.
        return btTools != null && btTools.isBluetoothConnected();
    }

    // ELEMENT PROPERTIES FRAGMENT CALLBACKS ......................................................

    @Override
    public void onTypeRemovedRequested(final String typeName, final Constants.DrawElementType elementType) {

        // Asks for confirmation and then removes the type from the type cache, telling the
        // properties dialog which image path belonged to the removed type.
        if (!isInElementPropertiesFragment()) {

            Timber.e("Not in element properties fragment (type removed)");
            return;
        }

        // Message format is "<question>: <name>?".
        String message = getString(R.string.type_remove_question_base) + ": " + typeName + "?";

        alertDialog = new AlertDialog.Builder(MainActivity.this)
                .setMessage(message)
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        // The properties are read before removal so that the type's image path is
                        // still available afterwards.
                        ElementProperties elProps = ElementTypeCache.getInstance().getElementPropertiesForTypeName(typeName, elementType);
                        if (ElementTypeCache.getInstance().tryRemoveType(typeName, elementType)) {

                            // An empty path is passed when the type had no properties or no image.
                            if (elProps != null && !elProps.imgPath.isEmpty()) {

                                elementPropertiesFragment.refreshAfterCurrentTypeRemoved(elProps.imgPath);

                            } else {

                                elementPropertiesFragment.refreshAfterCurrentTypeRemoved("");
                            }

                            String msg = getString(R.string.type_removed) + ": " + typeName;
                            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();

                        } else {

                            Timber.e("Failed to remove element type: %s", typeName);
                        }
                    }
                })
                .setNegativeButton(getString(R.string.no), null)
                .show();
    }

    @Override
    public ArrayList<GridItem> getProjectGridItems() {

        // A null list, not an empty one, signals that there is no project manager yet.
        if (projectManager == null) {

            return null;
        }

        // The capacity is the project count; the list can end up shorter if a project is null.
        ArrayList<GridItem> gridItems = new ArrayList<>(projectManager.getNProjects());

        Timber.i("Loading item list for #projects = %d", projectManager.getNProjects());

        GridItem gridItem;
        Project curProject;

        for (int i = 0; i < projectManager.getNProjects(); ++i) {

            curProject = projectManager.getProject(i);

            if (curProject != null) {

                // The thumbnail may be null, and the grid item is still added with it.
                gridItem = new GridItem(curProject.getThumbnail(), curProject.getName());
                if (curProject.getThumbnail() != null) {
                    Timber.i("Initialized grid item, size = (%d, %d) %d", curProject.getThumbnail().getWidth(), curProject.getThumbnail().getHeight(), curProject.getName().length());
                } else {
                    Timber.i("Initialized grid item with empty thumbnail");
                }

                gridItems.add(gridItem);
            }
        }

        return gridItems;
    }

    @Override
    public DisplayMetrics getDisplayMetrics() {

        // A fresh DisplayMetrics is filled on every call from the default display.
        final DisplayMetrics dms = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dms);

        return dms;
    }

    @Override
    public void onFinishedHelpScrolling() {

        // Reaching the end of help works like choosing the drawing in the navigation menu.
        Timber.i("Finished scrolling in help fragment");

        // Just simulate clicking on the drawing in the menu
        navigationView.getMenu().performIdentifierAction(R.id.nav_drawing, 0);
        navigationView.setCheckedItem(R.id.nav_drawing);
    }

    /**
     * Shows the element properties fragment for a new element type requested from the type database fragment.
     */
    @Override
    public void onElementPropertiesRequested(Constants.DrawElementType elementType) {

        // Opens the properties dialog for a new type from the type database; while a dialog
        // already exists it does nothing.
        if (elementPropertiesFragment.getDialog() != null) { return; }

        // Marks the dialog as not tied to a drawn element.
        ArgumentCache.getInstance().SetIsForSelectedElement(false);

        if (isInTypeDatabaseFragment() && elementPropertiesFragment != null) {

            // An empty type name and default properties stand for a type not yet named; the
            // element type is set on the properties before they are handed over.
            elementPropertiesFragment.setTypeName("");
            ElementProperties props = new ElementProperties();
            elementPropertiesFragment.setDrawElementsList(projectManager.getDrawElementsFromProjectsAndActions(elementType));
            elementPropertiesFragment.setInitializedElement(new Pair<>("", props));
            props.elementType = elementType;
            elementPropertiesFragment.setElementProperties(props);
            // No drawn element belongs to this dialog, and onDismiss only logs in the type
            // database branch, so nothing is inserted into the drawing.
            elementPropertiesFragment.setSelectedElementIndex(Constants.noIndexSelected);
            elementPropertiesFragment.setBackgroundFreezeHeavy(true);

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fm.beginTransaction();

            elementPropertiesFragment.show(fragmentTransaction, Constants.elementPropertiesFragmentTag);

        } else {

            Timber.e("Draw element properties requested from type database but fragments are not initialized");
        }
    }

    // ACTION MODE CALLBACKS ......................................................................

    /**
     * Start action mode if not started yet and apply the action mode callback set by the fragment
     * @param callback action mode callback
     */
    @Override
    public void onActionModeRequested(ActionMode.Callback callback) {

        // The returned mode replaces any earlier reference and is finished by
        // onActionModeDestroyed or tryUnloadAllFragments.
        actionMode = startSupportActionMode(callback);
        // While an action mode runs, the rooms dialog is told to allow outside touches;
        // onActionModeDestroyed sets it back.
        if (isInRoomsFragment()) {
            roomsFragment.setOutsideTouch(true);
        }
    }

    @Override
    public void onActionModeDestroyed() {

        // finish is called before the reference is dropped, so the contextual bar closes even if
        // the fragment has not ended it.
        if (actionMode != null) actionMode.finish();

        actionMode = null;
        if (isInRoomsFragment()) {
            roomsFragment.setOutsideTouch(false);
        }
    }

    @Override
    public void onSelectionCountChanged(int selectedItemCount) {

        // Only checks that the action mode exists and logs the new count; no menu item changes
        // here.
        if ((actionMode == null) || (actionMode.getMenu() == null)) {

            Timber.e("Entered action mode selection but objects are null");
            return;
        }

        Timber.i("Setting new selection item count = %d", selectedItemCount);
    }

    @Override
    public void onSetMultipleSelection(boolean forMultiple, GridItem gridItem) {

        if ((actionMode == null) || (actionMode.getMenu() == null)) {

            Timber.e("Entered action mode selection but objects are null");
            return;
        }

        if (!isInProjectsFragment() && !isInRoomsFragment()) {

            Timber.e("Entered action mode selection but fragments are null");
            return;
        }

        // Taking a photo and renaming need a single item, so both menu items are hidden while
        // several items are selected.
        boolean showForSingleOnly = !forMultiple;

        // Photo and edit actions are available only for a single selected item
        MenuItem menuItem = actionMode.getMenu().findItem(R.id.context_item_take_photo);
        if (menuItem != null) {

            menuItem.setVisible(showForSingleOnly);
        }
        menuItem = actionMode.getMenu().findItem(R.id.context_item_edit);
        if (menuItem != null) {

            menuItem.setVisible(showForSingleOnly);
        }
    }

    @Override
    public void onActiveItemChanged(int activeItemIndex) {

        // With no manager or no active project the files are reported as corrupted and nothing
        // changes.
        if (projectManager == null || projectManager.getActiveProject() == null) {

            Toast.makeText(this, getString(R.string.project_files_corrupted), Toast.LENGTH_LONG).show();
            return;
        }

        // In the project list, a successful switch of project returns to the drawing and names the
        // opened project in a snackbar.
        if (isInProjectsFragment()) {

            if (!projectManager.handleActiveProjectChange(activeItemIndex)) {

                return;
            }

            navigationView.getMenu().performIdentifierAction(R.id.nav_drawing, 0);
            navigationView.setCheckedItem(R.id.nav_drawing);

            showInfoSnackbar(R.string.on_project_open, projectManager.getActiveProject().getName(), Snackbar.LENGTH_SHORT, null);

        } else if (isInRoomsFragment()) {

            // The previous index is kept so the drawing reloads only when the room really changes;
            // choosing the room already active just closes the dialog.
            final int previousRoomIndex = projectManager.getActiveProject().getiActiveRoom();
            if (!projectManager.handleActiveRoomChange(activeItemIndex)) {

                return;
            }

            if (projectManager.getActiveProject().getiActiveRoom() != previousRoomIndex) {

                // Load the new room in the drawer fragment
                drawerFragment.loadActiveRoom();

                setMainFabForCurrentElementType();
            }

            // The dialog is closed first, then the fragment is told which room is now active.
            tryDismissRoomsFragment();
            roomsFragment.setActiveRoom(activeItemIndex);

            showInfoSnackbar(R.string.on_room_open, projectManager.getActiveRoom().getName(), Snackbar.LENGTH_SHORT, null);

        } else {

            Timber.e("Active item changed but no corresponding fragment is set");
        }

        // The toolbar title follows the active room after either kind of change.
        Room ar = projectManager.getActiveRoom();
        if (ar != null) {

            toolbarTitle.setText(ar.getName());
        }
    }

    @Override
    public void onShowPhotoRequested(int photoIndex) {

        // Shows a full-size photo in a dialog, for a project or a room depending on which list is
        // open.
        if (isInProjectsFragment()) {

            Project project = projectManager.getProject(photoIndex);
            if (project == null) {

                return;
            }

            // A missing thumbnail is taken to mean no photo was ever captured, so nothing is
            // shown.
            if (project.getThumbnail() == null) {

                Timber.e("Project thumbnail not initialized which means photo has not been captured yet");
                return;
            }

            Uri photoPath = project.getFullSizePhotoPath();
            if (photoPath == null) {

                Timber.e("Cannot show a null project photo");
                return;
            }

            File photoFile = new File(photoPath.getPath());
            if (!photoFile.exists()) {
                Timber.e("Cannot show a non-existent project photo");
            }

            handleShowPhotoRequest(photoPath);
        }  else if (isInRoomsFragment()) {

            // Rooms are looked up by index through the manager, as in the rest of the room
            // callbacks.
            Room room = projectManager.getRoom(photoIndex);
            if (room == null) {

                return;
            }

            // Same thumbnail rule as for projects: no thumbnail, no photo.
            if (room.getThumbnail() == null) {

                Timber.e("Room thumbnail not initialized which means photo has not been captured yet");
                return;
            }

            if (room.getFullSizePhotoPath() == null) {

                Timber.e("Cannot show a null room photo");
                return;
            }

            Uri photoUri = room.getFullSizePhotoPath();
            if (photoUri == null || !new File(photoUri.getPath()).exists()) {

                Timber.e("Cannot show a non-existent room photo");
                return;
            }

            handleShowPhotoRequest(photoUri);

        } else {

            Timber.e("Showing photo requested but no corresponding fragment is set");
        }
    }

    @Override
    public void onImageCaptureRequested(int photoIndex) {

        // Starts a capture for one project or room; the index and the kind of item are stored in
        // ArgumentCache so the result handlers can find the target after the camera returns.
        ArgumentCache.getInstance().iSelected.clear();

        Timber.i("Cleared argument cache (image capture request)");

        if (isInProjectsFragment()) {

            Project project = projectManager.getProject(photoIndex);
            if (project == null) {

                Timber.e("Cannot capture photo for null project");
                return;
            }

            // Exactly one index is stored; the result handlers read entry 0.
            ArgumentCache.getInstance().iSelected.add(photoIndex);
            ArgumentCache.getInstance().isInRoomsFragment = false;

            Timber.i("Added project image selected item = %d", photoIndex);

            // The item name becomes the base of the photo file name.
            handleImageCaptureRequest(project.getName());

        }  else if (isInRoomsFragment()) {

            Room room = projectManager.getRoom(photoIndex);
            if (room == null) {

                Timber.e("Cannot capture photo for null room");
                return;
            }

            ArgumentCache.getInstance().iSelected.add(photoIndex);
            // Marks the pending photo as belonging to a room of the active project.
            ArgumentCache.getInstance().isInRoomsFragment = true;

            Timber.i("Added room image selected item = %d", photoIndex);

            handleImageCaptureRequest(room.getName());

        } else {

            Timber.e("Image capture requested but no corresponding fragment is set");
        }
    }

    @Override
    public void onItemNameEditRequested(int itemIndex) {

        Timber.i("Name edit requested, selected = %d", itemIndex);

        // Validates the index against the manager and lets the matching fragment run the edit.
        if (isInProjectsFragment()) {

            if (!projectManager.isProjectIndexGood(itemIndex)) {

                Timber.e("Bad project index for name edit: %d", itemIndex);
                return;
            }

            projectsFragment.requestEditProjectName(itemIndex);

        } else if (isInRoomsFragment()) {

            if (!projectManager.isRoomIndexGood(itemIndex)) {

                Timber.e("Bad room index for name edit: %d", itemIndex);
                return;
            }

            roomsFragment.requestEditRoomName(itemIndex);

        } else {

            Timber.e("Name edit requested but no corresponding fragment is set");
        }
    }

    // Sharing is available only for projects
    @Override
    public void onItemShareRequested(Set<Integer> selectedItemIndexList) {

        // Projects are written out through the sharing manager, which reports back via
        // onProjectsSavedToDisk or onSendEmailRequest.
        if (!isInProjectsFragment()) {

            Timber.e("Item share requested but no corresponding fragment is set");
            return;
        }

        Timber.i("Sharing projects, indexes = %s", StringUtil.iterableToString(selectedItemIndexList));

        List<Project> projects = projectManager.getProjects(selectedItemIndexList);
        sharingManager.share(projects);
    }

    @Override
    public void onItemRemoveRequested(Set<Integer> selectedItemIndexList) {

        // The list that is open decides whether projects or rooms are removed; both paths confirm
        // first.
        Timber.i("Requested removing #item(s) = %d", selectedItemIndexList.size());

        if (isInProjectsFragment()) {

            handleProjectRemoveRequest(selectedItemIndexList);

        } else if (isInRoomsFragment()) {

            handleRoomRemoveRequest(selectedItemIndexList);

        } else {

            Timber.e("Item remove requested but no corresponding fragment is set");
        }
    }

    @Override
    public boolean onItemNameChanged(int itemIndex, String name) {

        Timber.i("Item name changed: pos = %d, name = \"%s\"", itemIndex, name);

        // Returns false for an empty name, so the caller can keep the edit open; true means the
        // name was accepted.
        if (name.isEmpty()) {

            Timber.w("Empty name passed, rejecting");
            return false;
        }

        if (isInProjectsFragment()) {

            // The manager is updated first, and the project is then read back to refresh its grid
            // item.
            projectManager.handleProjectNameChange(itemIndex, name);

            Project project = projectManager.getProject(itemIndex);
            if (project == null) {

                return false;
            }

            Timber.i("Refreshing project item on name change");

            projectsFragment.refreshProject(itemIndex, project, false);

        } else if (isInRoomsFragment()) {

            // Same order for rooms: update the manager, then refresh the grid item from the stored
            // room.
            projectManager.handleRoomNameChange(itemIndex, name);

            Room room = projectManager.getRoom(itemIndex);
            if (room == null) {

                return false;
            }

            Timber.i("Refreshing room item on name change");

            roomsFragment.refreshRoom(itemIndex, room, false);

            if (projectManager.getActiveProject() == null) {

                return false;
            }

            // Set name in the toolbar
            if (itemIndex == projectManager.getActiveProject().getiActiveRoom()) {

                // The toolbar shows the active room, so only renaming that room changes the title.
                toolbarTitle.setText(room.getName());
            }

        } else {

            Timber.e("Item name changed but no corresponding fragment is set");
        }

        return true;
    }

    @Override
    public boolean isInProjectsFragmentCallback() {

        // Lets listeners ask which list is open without reaching the private check.
        return isInProjectsFragment();
    }

    private void handleShowPhotoRequest(Uri photoPath) {

        Timber.i("Requested handling photo with path = %s", photoPath);

        // A bare dialog with no title and a transparent background, whose only content is the
        // photo filling the window.
        Dialog builder = new Dialog(this);
        builder.requestWindowFeature(Window.FEATURE_NO_TITLE);

        Window window = builder.getWindow();
        if (window == null) {
            Timber.e("Dialog has no window");
            return;
        }

        // The transparent background leaves only the image visible over the dimmed screen.
        window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        ImageView imageView = new ImageView(this);
        imageView.setImageURI(photoPath);

        builder.addContentView(imageView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        builder.show();
    }

    private void handleImageCaptureRequest(String name) {

        // Prepares the output location for the camera and launches it; the result arrives in the
        // camera launcher callback in onCreate.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // The second argument is empty; the file name is built from the item name by FileUtil.
        String timestampedName = FileUtil.getTimestampedName(name, "");

        File photoFile;
        Uri photoURI = null;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            // From Q onwards the image entry is created through ScopedStorageUtil, and only its
            // name is kept, with ".jpg" added, for finding it later.
            photoURI = ScopedStorageUtil.createNewImageFile(this, timestampedName, true);

            ArgumentCache.getInstance().photoName = timestampedName + ".jpg";

        } else {

            // Before Q a file is created by FileUtil; a null file stops the capture with a
            // write-failure toast.
            photoFile = FileUtil.getNewPhotoFile(name, getApplicationContext());

            if (photoFile == null) {

                Timber.e("Failed to create photo file");
                Toast.makeText(this, getString(R.string.file_write_failed), Toast.LENGTH_LONG).show();
                return;
            }

            // The camera receives a content Uri from the FileProvider, while the cache keeps the
            // plain file Uri, which is later turned back into a File path.
            photoURI = FileProvider.getUriForFile(getApplicationContext(), Constants.fileProviderAuthority, photoFile);
            Uri photoPath = Uri.fromFile(photoFile);
            if (photoPath == null) {

                Timber.e("Photo uri is null");
                return;
            }

            ArgumentCache.getInstance().photoUri = photoPath;
            Timber.i("Cached new photo uri: %s", photoPath);
        }
        Timber.i("Requesting image capture with provider uri: %s", photoURI);

        // EXTRA_OUTPUT makes the camera write the full-size image to the prepared location.
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

        try {

            // Set before launch so that onResume after the camera neither restarts the activity
            // nor does anything beyond clearing this flag.
            UserPreferenceCache.isAfterPhotoCapture = true;
            mCameraIntent.launch(takePictureIntent);

        } catch (Exception e) {

            // Launch failures are shown as a toast and not rethrown.
            Timber.w(e, "Failed to start image capture activity (probably permission denial)");

            Toast.makeText(this,
                    getString(R.string.photo_capture_failed),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void handleImageCaptureQ(ActivityResult result) {
        // Result handler from Q onwards: on failure it forgets the target and deletes the image
        // entry created in advance; on success it applies the photo to the project or room.
        if (result.getResultCode() != RESULT_OK) {

            Timber.w("Image capture failed");

            // Ensure cached indices aren't left
            ArgumentCache.getInstance().iSelected.clear();
            Timber.i("Cleared argument cache (handle image capture)");

            // Remove the image file created for the capture
            if (!ArgumentCache.getInstance().photoName.equals("")) {
                // The entry is looked up by the cached name and removed; any error is only logged.
                try {
                    ScopedStorageUtil.removeFile(MainActivity.this, ScopedStorageUtil.findImageFile(MainActivity.this, ArgumentCache.getInstance().photoName));
                } catch (Exception e) {
                    Timber.e("MainActivity: Image remove failed");
                }
            }

            // The name is cleared in every failure case so no later capture picks it up.
            ArgumentCache.getInstance().photoName = "";

        } else {

            // The flag stored by onImageCaptureRequested selects project or room handling.
            if (!ArgumentCache.getInstance().isInRoomsFragment) { // Project image handling

                Timber.i("Handling image capture for a project");
                handleProjectImageCapture();

            } else { // Room image handling

                Timber.i("Handling image capture for a room");
                handleRoomImageCapture();
            }
        }
    }

    private void handleImageCapture(int resultCode) {
        // Result handler before Q, also replayed with RESULT_OK from
        // onFinishedLoadingProjectsFromFiles. Its success branch is the same as in
        // handleImageCaptureQ, so the replay works on either version.
        if (resultCode != RESULT_OK) {

            Timber.w("Image capture failed");

            // Ensure cached indices aren't left
            ArgumentCache.getInstance().iSelected.clear();
            Timber.i("Cleared argument cache (handle image capture)");

            // Delete photo file if exists
            if (ArgumentCache.getInstance().photoUri != null) {
                File file = new File(ArgumentCache.getInstance().photoUri.getPath());
                // Only an empty file is deleted; a file with data is kept and logged.
                if (file.length() == 0) { // If the photo was not taken probably the file will be empty
                    if (FileUtil.deleteFile(file)) {
                        Timber.w("Deleted empty photo file (after photo capture failed): %s", file.getAbsolutePath());
                    }
                } else {
                    Timber.e("Unused photo file should be empty but has length = %d", file.length());
                }
            }

            // The cached Uri is cleared on every failure.
            ArgumentCache.getInstance().photoUri = null;

        } else {

            if (!ArgumentCache.getInstance().isInRoomsFragment) { // Project image handling

                Timber.i("Handling image capture for a project");
                handleProjectImageCapture();

            } else { // Room image handling

                Timber.i("Handling image capture for a room");
                handleRoomImageCapture();
            }
        }
    }

    private void handleProjectImageCapture() {

        // Applies the captured photo to the project stored in ArgumentCache and builds its grid
        // thumbnail.
        if (ArgumentCache.getInstance().iSelected.size() == 0) {

            Timber.e("Handling image capture but no project is selected");
            return;
        }

        // With several indices only the first is used.
        if (ArgumentCache.getInstance().iSelected.size() != 1) {

            Timber.e("More than 1 project selected for image capture");
        }

        final int cachedIndex = ArgumentCache.getInstance().iSelected.get(0);

        Timber.i("Cleared argument cache (handle project image capture)");

        Project project = projectManager.getProject(cachedIndex);
        // When the project is not available yet, the work is deferred. iSelected is left intact,
        // so the replay from onFinishedLoadingProjectsFromFiles finds the same index.
        if (project == null) {

            Timber.w("No active project for handling project image capture, deferring");
            ArgumentCache.getInstance().processPhotoOnProjectsLoaded = true;
            return;
        }

        // The index is cleared only after the project has been found.
        ArgumentCache.getInstance().iSelected.clear();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            // From Q onwards the photo is identified by the name cached at capture time; without
            // it nothing changes.
            if (ArgumentCache.getInstance().photoName == null || ArgumentCache.getInstance().photoName.equals("")) {

                Timber.e("No photo name has been cached");

                return;
            }

            // The project keeps one photo: the old image is removed before the new name is stored,
            // and a failed removal is only logged.
            if (project.getFullSizePhotoName() != null) {

                try {

                    Uri picture = ScopedStorageUtil.findImageFile(MainActivity.this, project.getFullSizePhotoName());

                    if (picture != null) {

                        ScopedStorageUtil.removeFile(MainActivity.this, picture);
                    }
                } catch (Exception e) {

                    Timber.e("Failed to remove project file with error: %s", e.getMessage());
                }
            }

            // The name is moved from the cache into the project and the cache is emptied, so it is
            // used once.
            project.setFullSizePhotoName(ArgumentCache.getInstance().photoName);
            ArgumentCache.getInstance().photoName = "";

            Timber.i("Set project photo uri after capture = %s", project.getFullSizePhotoName());

            // Fill thumbnail for gridView
            int thumbHeight = (int) getResources().getDimension(R.dimen.grid_image_height);
            // Thumbnail size comes from the grid image dimensions, converted to whole pixels.
            int thumbWidth = (int) getResources().getDimension(R.dimen.grid_image_width);

            // The full image is decoded from its Uri and scaled down without filtering; any
            // failure leaves the old thumbnail in place.
            try {

                Uri uri = ScopedStorageUtil.findImageFile(MainActivity.this, project.getFullSizePhotoName());

                Bitmap b = null;

                if (uri != null) {

                    b = ScopedStorageUtil.getBitmapFromUri(MainActivity.this, uri);
                    b = Bitmap.createScaledBitmap(b, thumbWidth, thumbHeight, false);
                    project.setThumbnail(b);
                }
            } catch (Exception e) {

                Timber.e("Failed to set project bitmap with error: %s", e.getMessage());
            }

        } else {

            // Before Q the photo is identified by the cached file Uri instead of a name.
            if (ArgumentCache.getInstance().photoUri == null) {

                Timber.e("No photo uri has been cached");
                return;
            }

            // The previous photo file is deleted before the new Uri replaces it.
            if (project.getFullSizePhotoPath() != null) {

                File file = new File(project.getFullSizePhotoPath().getPath());
                if (FileUtil.deleteFile(file)) {
                    Timber.i("Deleted old project photo: %s -> %s", project, file.getAbsolutePath());
                }
            }

            project.setFullSizePhotoPath(ArgumentCache.getInstance().photoUri);
            ArgumentCache.getInstance().photoUri = null;

            Timber.i("Set project photo uri after capture = %s", project.getFullSizePhotoPath());

            // Fill thumbnail for gridView
            int thumbHeight = (int) getResources().getDimension(R.dimen.grid_image_height);
            int thumbWidth = (int) getResources().getDimension(R.dimen.grid_image_width);
            // shrinkBitmap receives height before width, in that order.
            project.setThumbnail(BitmapUtil.shrinkBitmap(project.getFullSizePhotoPath(), thumbHeight, thumbWidth));
        }

        // true tells the projects fragment to refresh this single item, image included.
        projectsFragment.refreshProject(cachedIndex, project, true);
    }

    private void handleRoomImageCapture() {

        // Room photos belong to the active project; without one the work is deferred until
        // projects are loaded.
        Project project = projectManager.getActiveProject();
        if (project == null) {

            Timber.w("No active project for handling room image capture, deferring");
            ArgumentCache.getInstance().processPhotoOnProjectsLoaded = true;
            return;
        }

        if (ArgumentCache.getInstance().iSelected.size() == 0) {

            Timber.e("Handling image capture but no room is selected");
            return;
        }

        if (ArgumentCache.getInstance().iSelected.size() != 1) {

            Timber.e("More than 1 room selected for image capture");
        }

        final int cachedIndex = ArgumentCache.getInstance().iSelected.get(0);

        // An index outside the room list also defers; for example index 3 with two rooms waits for
        // the next load.
        if (cachedIndex < 0 || cachedIndex >= project.getRooms().size()) {

            Timber.w("Bad selected room index");
            ArgumentCache.getInstance().processPhotoOnProjectsLoaded = true;
            return;
        }

        Room room = project.getRooms().get(cachedIndex);
        if (room == null) {

            Timber.w("Failed to obtain a room");
            ArgumentCache.getInstance().processPhotoOnProjectsLoaded = true;
            return;
        }

        // The index is cleared only once the room is known.
        ArgumentCache.getInstance().iSelected.clear();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            if (ArgumentCache.getInstance().photoName == null || ArgumentCache.getInstance().photoName.equals("")) {

                Timber.e("No photo name has been cached");

                return;
            }

            // Same one-photo rule as for projects: the room's previous image is removed first.
            if (room.getFullSizePhotoName() != null) {

                try {
                    Uri picture = ScopedStorageUtil.findImageFile(MainActivity.this, room.getFullSizePhotoName());
                    if (picture != null) {
                        ScopedStorageUtil.removeFile(MainActivity.this, picture);
                    }
                } catch (Exception e) {
                    Timber.e("Failed to remove Room image file with error: %s", e.getMessage());
                }
            }

            // The cached name moves into the room and the cache is emptied.
            room.setFullSizePhotoName(ArgumentCache.getInstance().photoName);
            ArgumentCache.getInstance().photoName = "";

            Timber.i("Set room photo uri after capture = %s", room.getFullSizePhotoName());

            // Fill thumbnail for gridView
            int thumbHeight = (int) getResources().getDimension(R.dimen.grid_image_height);
            int thumbWidth = (int) getResources().getDimension(R.dimen.grid_image_width);

            try {

                Uri uri = ScopedStorageUtil.findImageFile(MainActivity.this, room.getFullSizePhotoName());

                Bitmap b = null;
                if (uri != null) {

                    b = ScopedStorageUtil.getBitmapFromUri(MainActivity.this, uri);
                    // Scaled to the grid size without filtering, as for projects.
                    b = Bitmap.createScaledBitmap(b, thumbWidth, thumbHeight, false);
                    room.setThumbnail(b);
                }
            } catch (Exception e) {

                Timber.e("Failed to set room bitmap with error: %s", e.getMessage());
            }

        } else {

            if (ArgumentCache.getInstance().photoUri == null) {

                Timber.e("No photo uri has been cached");
                return;
            }

            // Before Q the room's previous photo file is deleted before the new Uri is stored.
            if (room.getFullSizePhotoPath() != null) {

                File file = new File(room.getFullSizePhotoPath().getPath());
                if (FileUtil.deleteFile(file)) {
                    Timber.i("Deleted old room photo: %s -> %s", room, file.getAbsolutePath());
                }
            }

            room.setFullSizePhotoPath(ArgumentCache.getInstance().photoUri);
            ArgumentCache.getInstance().photoUri = null;

            Timber.i("Set room photo uri after capture = %s", room.getFullSizePhotoPath());

            // Fill thumbnail for gridView
            int thumbHeight = (int) getResources().getDimension(R.dimen.grid_image_height);
            int thumbWidth = (int) getResources().getDimension(R.dimen.grid_image_width);
            room.setThumbnail(BitmapUtil.shrinkBitmap(room.getFullSizePhotoPath(), thumbHeight, thumbWidth));
        }

        // Only the one room's item is refreshed, image included.
        roomsFragment.refreshRoom(cachedIndex, room, true); // Set only a single element's image
    }

    private void handleProjectRemoveRequest(Set<Integer> selectedItemIndexList) {
        // Builds a confirmation naming the selected projects and removes them when the user
        // agrees.
        if (projectsFragment == null) {

            Timber.e("No corresponding fragment to remove project");
            return;
        }

        StringBuilder messageSB = new StringBuilder();

        // One project gives "<confirm>: <name>?".
        if (selectedItemIndexList.size() == 1) {

            final Integer index = CollectionUtil.getSingleSetElement(selectedItemIndexList);
            if (index != null) {

                final String itemName = projectManager.getProject(index).getName();

                messageSB.append(getString(R.string.on_project_remove_confirm)).append(": ")
                        .append(itemName).append("?");
            }

        } else {

            // Several projects give "<confirm> (N): A, B, C?"; each name is followed by ", " and
            // the last pair of characters is cut off before "?" is added.
            messageSB.append(getString(R.string.on_projects_remove_confirm)).append(String.format(Locale.getDefault(), " (%d): ", selectedItemIndexList.size()));

            for (int i : selectedItemIndexList) {

                messageSB.append(projectManager.getProject(i).getName()).append(", ");
            }

            messageSB.setLength(messageSB.length() - 2); // Delete comma and space
            messageSB.append("?");
        }

        // The message stays empty only when the single index cannot be taken from the set.
        if (messageSB.length() == 0) {

            Timber.e("Message for removing projects not initialized");
            return;
        }

        // A list copy is made for the dialog callback, in the set's iteration order.
        final List<Integer> iSelectedList = new ArrayList<Integer>(selectedItemIndexList);

        alertDialog = new AlertDialog.Builder(MainActivity.this)
                .setMessage(messageSB.toString())
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        removeProjects(iSelectedList);
                    }
                })
                .setNegativeButton(getString(R.string.no), null)
                .show();
    }

    private void removeProjects(List<Integer> itemList) {

        Timber.i("Removing #projects = %d", itemList.size());

        // The base name is passed in case the manager has to create a replacement project.
        String baseName = ProjectManager.GetNewProjectBaseName(this);

        // elem1: active project switched, elem2: new project added
        Pair<Boolean, Boolean> changedIndexes = projectManager.removeSelectedProjects(itemList, baseName);

        Timber.i("Left #projects = %d, active switched = %b, new added = %b", projectManager.getNProjects(), changedIndexes.elem1, changedIndexes.elem2);

        // The manager has already removed the projects; the grid is updated only when the project
        // list is still open.
        if (!isInProjectsFragment()) {

            Timber.e("No projects fragment");
            return;
        }

        projectsFragment.removeProjects(itemList);

        // A new project was added, which the code treats as the case where every project was
        // removed: exactly one project should remain, the grid should be empty, and the new
        // project is inserted at position 0.
        if (changedIndexes.elem2) {

            if (projectManager.getActiveProject() == null) {

                Timber.e("Active project was switched but it is not set");
                return;
            }

            if (projectManager.getNProjects() != 1) {

                Timber.e("Should be a single project in the manager");
            }

            if (projectsFragment.getNProjects() != 0) {

                Timber.e("Projects fragment should have no graphical elements after removing selected projects");
            }

            projectsFragment.addProject(0, projectManager.getProject(0));

            showInfoSnackbar(R.string.on_active_project_switched, projectManager.getActiveProject().getName(), Snackbar.LENGTH_SHORT, null);

        } else if (changedIndexes.elem1) {

            if (projectManager.getActiveProject() == null) {

                Timber.e("Active project was switched but it is not set");
                return;
            }

            // Only the active project changed, so its grid item is refreshed with the new active
            // project.
            projectsFragment.refreshProject(projectManager.getiActiveProject(), projectManager.getActiveProject(), true);

            showInfoSnackbar(R.string.on_active_project_switched, projectManager.getActiveProject().getName(), Snackbar.LENGTH_SHORT, null);
        }

        // The grid marks the active project in every case.
        projectsFragment.setActiveProject(projectManager.getiActiveProject());
    }

    private void handleRoomRemoveRequest(Set<Integer> selectedItemIndexList) {

        // Same message building as for projects, using the room strings and names.
        StringBuilder messageSB = new StringBuilder();

        if (selectedItemIndexList.size() == 1) {

            final Integer index = CollectionUtil.getSingleSetElement(selectedItemIndexList);
            if (index != null) {

                final String itemName = projectManager.getRoom(index).getName();

                messageSB.append(getString(R.string.on_room_remove_confirm)).append(": ")
                        .append(itemName).append("?");
            }

        } else {

            messageSB.append(getString(R.string.on_rooms_remove_confirm)).append(String.format(Locale.getDefault(), " (%d): ", selectedItemIndexList.size()));

            for (int i : selectedItemIndexList) {

                messageSB.append(projectManager.getRoom(i).getName()).append(", ");
            }

            messageSB.setLength(messageSB.length() - 2); // Delete comma and space
            messageSB.append("?");
        }

        if (messageSB.length() == 0) {

            Timber.e("Message for removing projects not initialized");
            return;
        }

        final List<Integer> iSelectedList = new ArrayList<Integer>(selectedItemIndexList);

        alertDialog = new AlertDialog.Builder(MainActivity.this)
                .setMessage(messageSB.toString())
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        removeRooms(iSelectedList);
                    }
                })
                .setNegativeButton(getString(R.string.no), null)
                .show();
    }

    private void removeRooms(List<Integer> itemList) {

        Timber.i("Removing #rooms = %d", itemList.size());

        // Rooms are removed from the active project, so one must exist.
        if (projectManager.getActiveProject() == null) {

            Timber.e("Cannot remove selected rooms when there is no active project");
            return;
        }

        // elem1: active room switched, elem2: new room added
        Pair<Boolean, Boolean> changedIndexes = projectManager.removeSelectedRooms(itemList);

        Timber.i("Left #rooms = %d, active switched = %b, new added = %b", projectManager.getActiveProject().getRooms().size(), changedIndexes.elem1, changedIndexes.elem2);

        if (!isInRoomsFragment()) {

            Timber.e("No rooms fragment");
            return;
        }

        // The manager removes first, then the grid drops the same indices.
        roomsFragment.removeRooms(itemList);

        // If the active room changed, the drawing, when shown, reloads the new one and the toolbar
        // takes its name.
        if (changedIndexes.elem1) {

            // Load the new room in the drawer fragment
            if (isInDrawerFragment()) {

                drawerFragment.loadActiveRoom();
            }
            toolbarTitle.setText(projectManager.getActiveRoom().getName());
        }

        if (changedIndexes.elem2) {

            // A new room was added, which the code expects to leave exactly one room; that room is
            // put in the grid at position 0.
            if (projectManager.getActiveProject() != null && projectManager.getActiveProject().getRooms().size() != 1) {

                Timber.e("Should be a single room");
                return;
            }

            roomsFragment.addRoom(0, projectManager.getActiveProject().getRooms().get(0));
        }

        // The grid marks the active room after any removal.
        roomsFragment.setActiveRoom(projectManager.getActiveProject().getiActiveRoom());
    }

    // BLUETOOTH CALLBACKS ........................................................................

    @Override
    public void onBluetoothNotEnabled() {

        // Opens the system screen that asks to turn Bluetooth on, unless it is already open or a
        // request from earlier has not been cleared.
        if (enableBtActivityActive) {

            Timber.w("Bluetooth not enabled but activity for enabling is already active, not starting again");
            return;
        }

        // Do not request enabling Bluetooth again while a previous request is pending
        if (UserPreferenceCache.isAfterBtRequest) {

            return;
        }

        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        mBluetoothIntent.launch(enableBtIntent);

        // Both flags are set after the launch; the launcher result clears the first, while the
        // second lasts until a denial, a Disconnected icon state or a restart.
        enableBtActivityActive = true;

        UserPreferenceCache.isAfterBtRequest = true;

        Timber.i("Started activity for enabling Bluetooth");
    }

    @Override
    public void onBluetoothPermissionNotGranted() {

        // Uses the legacy permission request, so the answer arrives in onRequestPermissionsResult,
        // which retries Bluetooth on a grant.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                Constants.requestCoarseLocationPermission);

        Timber.w("Requested permissions for coarse location");
    }

    @Override
    public void onShowPairingDialogRequested(boolean hasPairedDevices) {

        // Asks whether to open the system Bluetooth settings for pairing, with the message
        // depending on whether any devices are paired already.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (hasPairedDevices) {

            builder.setMessage(getString(R.string.pairing_devices_dialog_question_paired_some));

        } else {

            builder.setMessage(getString(R.string.pairing_devices_dialog_question_paired_none));
        }

        // No keeps trying to load Bluetooth with what is there.
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                if (!btTools.tryLoadBluetooth()) {

                    Timber.w("Failed to initiate Bluetooth scan");
                }
            }
        });
        // Yes opens the system Bluetooth settings; coming back resumes without any restart.
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                startActivity(intent);
            }
        });
        // Kept in alertDialog so onPause can close it.
        alertDialog = builder.show();
    }

    @Override
    public void onStartDiscoveryFailed() {

        // Once the user has refused location settings, discovery failures no longer prompt.
        if (UserPreferenceCache.isAfterLocationPermissionDeny)
            return;

        // Discovery may have failed because the location service is off, so we ask the user to turn it on
        LocationRequest locationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(10 * 1000)
                .setFastestInterval(1000);

        // The high-accuracy request with a 10 s interval and a 1 s fastest interval is only used
        // to check the location settings; no updates are requested from it.
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);
        // setAlwaysShow asks for the resolution dialog to be shown every time.
        builder.setAlwaysShow(true);

        SettingsClient settingsClient = LocationServices.getSettingsClient(this);
        Task<LocationSettingsResponse> task = settingsClient.checkLocationSettings(builder.build());

        task.addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
            @Override
            public void onComplete(@NonNull Task<LocationSettingsResponse> task) {

                try {

                    // Success needs no action; a failure arrives as an ApiException with a status
                    // code.
                    LocationSettingsResponse response = task.getResult(ApiException.class);
                    // All location settings are satisfied.
                } catch (ApiException exception) {
                    // Only RESOLUTION_REQUIRED is handled; it shows the system dialog, whose
                    // answer comes back in onActivityResult under requestEnableLocation.
                    switch (exception.getStatusCode()) {
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            // Location settings are not satisfied, but could be fixed by showing the
                            // user a dialog.
                            try {
                                ResolvableApiException resolvable = (ResolvableApiException) exception;
                                // Show the dialog by calling startResolutionForResult(),
                                // and check the result in onActivityResult().
                                resolvable.startResolutionForResult(
                                        MainActivity.this,
                                        Constants.requestEnableLocation);
                            } catch (IntentSender.SendIntentException e) {
                                // Ignore the error.
                            }
                            break;
                    }
                }
            }
        });
    }

    @Override
    public void onBluetoothChanged() {

        // Any change of state reaches the toolbar icon, which is updated on the UI thread.
        Timber.i("Bluetooth changed");

        tryUpdateBtIcon();
    }

    @Override
    public void onBluetoothStreamError() {

        Timber.i("Bluetooth stream error occurred");

        // Offers a reconnect action on a stream error.
        showBtDisconnectedSnackbar();
    }

    @Override
    public boolean onMeasurementReceived(float value) {

        // Values are taken only while connected and discarded otherwise.
        if (btTools.getCurrentState() != BluetoothState.BluetoothStateType.Connected) {

            Timber.e("Received measurement but we are not in the connected state, ignoring");
            return false;
        }

        Timber.i("Received measurement (mm) = %f", value);

        // The noLength value is discarded.
        if (value == Constants.noLength) {

            Timber.w("Received no length, ignoring");
            return false;
        }

        // Interpreting received data depends on which fragment is active
        if (isInElementPropertiesFragment()) {

            // An open properties dialog takes priority over the drawing; since it is checked
            // first, a measurement goes to the dialog even while the drawing is also showing.
            tryInsertPropertyMeasurement(value);

        } else if (isInDrawerFragment()) {

            // For the drawing, the result of the insertion is returned as it is.
            return tryInsertDrawingMeasurement(value);

        } else {

            Timber.w("Failed to insert measurement, no relevant fragment is active");
            return false;
        }

        // The properties path always reports success.
        return true;
    }

    @Override
    public boolean onDirectionAngleReceived(float angle) {

        Timber.i("Received direction angle (degrees): %f", angle);

        // Needs the drawer fragment, but not the drawing screen to be showing.
        if (drawerFragment == null) {

            Timber.e("Bad drawer fragment");
            return false;
        }

        drawerFragment.setDirectionAngle(angle);

        return true;
    }

    // SHARING CALLBACKS ..........................................................................

    @Override
    public void onProjectsSavedToDisk(final List<String> projectFileList, final Context context, int projectsCount) {

        // Reports files written for sharing with scoped storage, where files are known by name,
        // and offers to undo.
        Timber.i("Projects saved to disk, #saved = %d, #requested = %d", projectFileList.size(), projectsCount);

        // More saved files than requested is rejected without a message.
        if (projectFileList.size() > projectsCount) {

            Timber.e("Bad project file list");
            return;
        }

        // Nothing saved is reported as a write failure.
        if (projectFileList.size() == 0) {

            onSavingFilesForSharingFailed();
            return;
        }

        String msg;

        // One project names a fixed folder path in the message.
        if (projectsCount == 1) {

            msg = getString(R.string.on_project_shared_to_disk)
                    + ": Documents/ArCADia/Drafter/Projects";

        } else {

            // Several projects give "<part 1> N <part 2>: ", followed by a note when fewer than
            // requested were saved, for example 2 out of 3.
            msg = String.format(Locale.getDefault(), "%s %d %s: ",
                    getString(R.string.on_projects_shared_to_disk_1),
                    projectFileList.size(),
                    getString(R.string.on_projects_shared_to_disk_2));

            if (projectFileList.size() < projectsCount) {

                msg += " (" + getString(R.string.not_all_files_copied) + ")";
            }
        }

        // The undo removes the saved files; a confirming snackbar appears only when the count is
        // not one.
        curSnackbar = Snackbar.make(rootView, msg, Snackbar.LENGTH_LONG)
                .setAction(getString(R.string.undo), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if (ScopedStorageUtil.removeProjectFiles(context, projectFileList)) {
                            if (projectFileList.size() != 1) {
                                showInfoSnackbar(R.string.on_files_remove, null, Snackbar.LENGTH_SHORT, null);
                            }
                        }
                    }
                });

        // The line limit is raised so the long path is not cut off.
        View snackbarView = curSnackbar.getView();
        TextView  tv = snackbarView.findViewById(R.id.snackbar_text);
        if (tv != null) {

            tv.setMaxLines(Constants.maxProjectSavingSnackbarTextViewLineCount);

        } else {

            Timber.e("Snackbar has no text view");
        }

        curSnackbar.show();
    }

    /**
     * Pre-Q version of the report above, working with File objects and readable paths.
     */
    @Override
    public void onProjectsSavedToDisk(final List<File> projectFileList, int projectsCount) {

        Timber.i("Projects saved to disk, #saved = %d, #requested = %d", projectFileList.size(), projectsCount);

        if (projectFileList.size() > projectsCount) {

            Timber.e("Bad project file list");
            return;
        }

        if (projectFileList.size() == 0) {

            onSavingFilesForSharingFailed();
            return;
        }

        String msg;

        // The first file supplies the path shown, and its parent folder is used for several files.
        File projectFile = projectFileList.get(0);

        String readablePath = ProjectFileUtil.getReadableProjectPath(projectFile);

        if (projectsCount == 1) {

            Timber.i("Transformed to readable path for sharing: %s -> %s", projectFile.getAbsolutePath(), readablePath);

            msg = getString(R.string.on_project_shared_to_disk) + ": " + readablePath;

        } else {

            msg = String.format(Locale.getDefault(), "%s %d %s: ",
                    getString(R.string.on_projects_shared_to_disk_1),
                    projectFileList.size(),
                    getString(R.string.on_projects_shared_to_disk_2));

            // The folder is appended only when the file has a parent.
            File projectDir = projectFile.getParentFile();
            if (projectDir != null) {

                msg += ProjectFileUtil.getReadableDirPath(projectDir);
            }

            if (projectFileList.size() < projectsCount) {

                msg += " (" + getString(R.string.not_all_files_copied) + ")";
            }
        }

        curSnackbar = Snackbar.make(rootView, msg, Snackbar.LENGTH_LONG)
                .setAction(getString(R.string.undo), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The undo deletes the files, then names the single file or reports
                        // several files removed.
                        if (FileUtil.deleteFiles(projectFileList)) {

                            if (projectFileList.size() == 1) {

                                String readablePath = ProjectFileUtil.getReadableProjectPath(projectFileList.get(0));

                                showInfoSnackbar(R.string.on_file_remove, readablePath, Snackbar.LENGTH_SHORT, null);

                            } else {

                                showInfoSnackbar(R.string.on_files_remove, null, Snackbar.LENGTH_SHORT, null);
                            }
                        }
                    }
                });

        View snackbarView = curSnackbar.getView();
        TextView  tv = snackbarView.findViewById(R.id.snackbar_text);
        if (tv != null) {

            tv.setMaxLines(Constants.maxProjectSavingSnackbarTextViewLineCount);

        } else {

            Timber.e("Snackbar has no text view");
        }

        curSnackbar.show();
    }

    // POLYMORPHIC INTERACTIONS ...................................................................

    @Override
    public void onSavingFilesForSharingFailed() {

        // Posted to the UI thread because this may be called from a background task.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, getString(R.string.file_write_failed), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onSendEmailRequestQ(String subject, String body, String recipient, List<String> projectFiles) {

        // Composes an email with the named project files attached, located with scoped storage.
        Timber.i("Send email request, #attachments = %d", projectFiles.size());

        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType(Constants.emailMsgType);

        // The intent is checked before any extras are added, and when no app handles it the user
        // sees a toast and nothing is launched.
        List<ResolveInfo> resInfos = getPackageManager().queryIntentActivities(intent, 0);
        Timber.i("Action send, #activities = %d", resInfos.size());

        if (resInfos.size() == 0) {

            Timber.e("There is no activity to handle email sending");
            Toast.makeText(this, getString(R.string.no_email_clients), Toast.LENGTH_LONG).show();
            return;
        }

        // Subject, body and recipient are each optional and added only when not null.
        if (subject != null) {

            intent.putExtra(Intent.EXTRA_SUBJECT, subject);

            Timber.i("Set email subject: %s", subject);
        }
        if (body != null) {

            intent.putExtra(Intent.EXTRA_TEXT, body);
        }
        if (recipient != null) {

            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ recipient });

            Timber.i("Set email recipient: %s", recipient);
        }

        ArrayList<Uri> uris = new ArrayList<>();
        try {

            // Each project name is looked up with ".proj" added. An exception stops the loop, so
            // later files are not attached, and the email is still sent with the ones already
            // found.
            for (String file : projectFiles) {
                uris.add(ScopedStorageUtil.findProjectFile(this, file + ".proj"));
            }
        } catch (Exception e) {
            Timber.e("Failed to find project file with error: %s", e.getMessage());
        }

        if (uris.size() > 0) {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }

        // The result comes back through mSendEmailLauncher and goes to handleEmailSent.
        mSendEmailLauncher.launch(intent);
    }

    @Override
    public void onSendEmailRequest(String subject, String body, String recipient, List<File> projectFiles) {

        // Pre-Q version: the same email, with each File shared through the FileProvider.
        Timber.i("Send email request, #attachments = %d", projectFiles.size());

        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType(Constants.emailMsgType);

        List<ResolveInfo> resInfos = getPackageManager().queryIntentActivities(intent, 0);
        Timber.i("Action send, #activities = %d", resInfos.size());

        if (resInfos.size() == 0) {

            Timber.e("There is no activity to handle email sending");
            Toast.makeText(this, getString(R.string.no_email_clients), Toast.LENGTH_LONG).show();
            return;
        }

        if (subject != null) {

            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            Timber.i("Set email subject: %s", subject);
        }
        if (body != null) {

            intent.putExtra(Intent.EXTRA_TEXT, body);
        }
        if (recipient != null) {

            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ recipient });
            Timber.i("Set email recipient: %s", recipient);
        }

        ArrayList<Uri> uris = new ArrayList<>();
        for (File file : projectFiles) {

            // A content Uri from the FileProvider lets the email app read the file.
            Uri uri = FileProvider.getUriForFile(getApplicationContext(), Constants.fileProviderAuthority, file);
            Timber.i("Adding uri to email: %s", uri);
            uris.add(uri);
        }

        if (uris.size() > 0) {

            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }

        mSendEmailLauncher.launch(intent);
    }

    private void handleEmailSent(int resCode) {

        // Only an OK result shows the sent message; other codes are only logged.
        if (resCode != RESULT_OK) {

            Timber.w("Send returned, res = %d", resCode);
            return;
        }

        Timber.i("Send email successful");

        showInfoSnackbar(R.string.on_email_sent, null, Snackbar.LENGTH_SHORT, null);
    }

    // INITIALIZATION .............................................................................

    private void handleRetainedFragment() {

        // Finds the retained fragment by tag, or adds a new one when none exists, as on a fresh
        // start or after a finishing onPause removed it.
        FragmentManager fm = getSupportFragmentManager();
        retainedFragment = (RetainedFragment)fm.findFragmentByTag(Constants.retainedFragmentTag);

        if (retainedFragment == null) {

            Timber.w("Initializing retained fragment");

            retainedFragment = new RetainedFragment();
            // commit() is not immediate, but the reference assigned above is usable right away by
            // loadBtTools and loadProjectManager.
            fm.beginTransaction().add(retainedFragment, Constants.retainedFragmentTag).commit();

        } else {

            Timber.w("Retained fragment is already initialized");
        }
    }

    private void loadPreferences() {

        Timber.w("Loading the preferences");

        // Fills the shared preference cache before anything reads from it.
        UserPreferenceCache.getInstance().loadValues(getApplicationContext(), this);

        if (UserPreferenceCache.getInstance().isFirstLaunch()) {

            Timber.w("Handling preferences for the first launch");

            // Set the flag to false
            SharedPreferences.Editor editor =
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();

            // The stored first-launch preference is cleared at once with apply(), so later
            // launches that reload preferences do not start with help.
            editor.putBoolean(Constants.firstLaunchPref, false);
            editor.apply();
        }
    }

    private void loadBtTools() {

        // A new tools object bound to the application context, with this activity as listener.
        btTools = new BluetoothTools(getApplicationContext(), this);

        // Set the state saved from the retained fragment if available
        BluetoothState fullState = retainedFragment.getFullBluetoothState();
        // A state stored by onSaveInstanceState replaces the new defaults.
        if (fullState != null) {

            btTools.setFullState(fullState);

            Timber.w("Set retained Bluetooth state");
        }
    }

    private void loadProjectManager() {

        // A retained manager already holds the projects, so the UI is unlocked right away; a new
        // manager loads asynchronously, and unlocking then waits for
        // onFinishedLoadingProjectsFromFiles.
        if (retainedFragment.getProjectManager() != null) {

            Timber.w("Using retained project manager");

            projectManager = retainedFragment.getProjectManager();
            loadActiveProjectFromRetainedManager();
            unlockUIAfterLoading();

        } else {

            Timber.w("Initializing a new project manager");

            projectManager = new ProjectManager(getApplicationContext(), this);
            loadAllProjectsFromStorage();
        }
    }

    private void loadUI(Bundle savedInstanceState) {

        Timber.w("UI loading");

        // The measurement box and the two toggles are reset before the toolbar and navigation
        // drawer are set up.
        initMeasurementET();
        compassRelativeSwitchBtn.setSelected(false);
        moveElemStartBtn.setSelected(false);

        initToolbar();
        initNavDrawer();

        // A bundle means the activity was restored, so the saved screen is rebuilt; otherwise the
        // start screen is chosen.
        if (savedInstanceState != null) {

            Timber.w("State bundle has been passed, reloading UI from saved state");

            handleReloadingUIFromSavedState(savedInstanceState);

        } else {

            handleLoadingUIFromFreshState();
        }
    }

    private void initMeasurementET() {

        // Submitting the measurement box passes the text on and then empties it.
        measurementET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {

                Timber.w("Editor action triggered, id = %d", actionId);

                // Either the IME Done action or an Enter key-down submits. Because && binds
                // tighter and || short-circuits, the event is examined only when the action is not
                // Done.
                if (actionId == EditorInfo.IME_ACTION_DONE || event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

                    Timber.i("Done pressed on measurement box");

                    onMeasurementFinished();
                    view.setText("");

                    return true;
                }

                return false;
            }
        });
        // Done is the keyboard action, and the no-fullscreen and no-extract flags keep the
        // keyboard from covering the screen with its own edit field.
        measurementET.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
    }

    private void initToolbar() {

        // Set a Toolbar to replace the ActionBar
        setSupportActionBar(toolbar);
        // The activity title is emptied because toolbarTitle shows all titles.
        setTitle(""); // Remove activity title

        Timber.w("Toolbar initialized");
    }

    private void initNavDrawer() {

        // For the action bar icon to rotate by dragging drawer or clicking the icon
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

            /** Called when a drawer has settled in a completely open state. */
            @Override
            public void onDrawerOpened(View drawerView) {

                // Opening the navigation drawer ends any action mode and closes both dialog
                // fragments.
                Timber.w("Navigation drawer has been opened");

                super.onDrawerOpened(drawerView);

                onActionModeDestroyed();
                tryDismissRoomsFragment();
                tryDismissElementPropertiesFragment();
            }
        };
        // The toggle animates the toolbar icon as the drawer moves.
        drawer.addDrawerListener(toggle);

        // syncState matches the icon to the drawer's current open or closed state.
        toggle.syncState();
        navigationView.setNavigationItemSelectedListener(this);
        // The drawing item starts checked; reloadFragments moves the check for a restored screen.
        navigationView.getMenu().findItem(R.id.nav_drawing).setChecked(true);

        Timber.w("Loaded the navigation drawer");
    }

    private void loadUIElements(NavigationDrawerState dState) {

        // Prepares the fixed views for a screen: it hides the measurement box, then sets the main
        // button, the menu icons and the toolbar title for that screen.
        Timber.i("Loading UI elements for drawer state = %s", dState);

        measurementET.setVisibility(View.GONE);
        elementActionsLayout.setVisibility(View.GONE);

        switch (dState) {

            case Drawing:

                // The drawing uses the main button for element types and titles the toolbar with
                // the active room, when there is one.
                setFabForDrawing();
                setMenuIcons(true);

                if (projectManager != null) {

                    Room activeRoom = projectManager.getActiveRoom();
                    if (activeRoom != null) {

                        toolbarTitle.setText(activeRoom.getName());
                    }
                }
                break;

            case Projects:

                // Projects turn the main button into an add button.
                closeFabDrawElementMenu();
                setFabForProjects();
                setMenuIcons(false);

                toolbarTitle.setText(getString(R.string.projects));
                break;

            case Settings:

                closeFabDrawElementMenu();
                // Settings, type database and help hide the main button.
                fabMain.setVisibility(View.GONE);
                setMenuIcons(false);

                toolbarTitle.setText(getString(R.string.settings));
                break;

            case TypeDatabase:

                closeFabDrawElementMenu();
                fabMain.setVisibility(View.GONE);
                setMenuIcons(false);

                toolbarTitle.setText(getString(R.string.type_database));
                break;

            case Help:

                closeFabDrawElementMenu();
                fabMain.setVisibility(View.GONE);
                setMenuIcons(false);

                toolbarTitle.setText(getString(R.string.help));
                break;
        }
    }

    private void handleLoadingUIFromFreshState() {

        // Creates every reusable fragment; the projects fragment is made lazily in
        // loadProjectsFragment and settings anew on each visit.
        initDrawerFragment();
        helpFragment = HelpFragment.newInstance(0);
        typeDatabaseFragment = TypeDatabaseFragment.newInstance();
        initRoomsFragment();
        initElementPropertiesFragment();

        // The first launch, or the restart taken during it, starts on help with a first-launch
        // title; otherwise it starts on the drawing.
        if (UserPreferenceCache.getInstance().isFirstLaunch() || UserPreferenceCache.recreateAfterFirstLaunch) {

            Timber.w("UI handling help for the first launch");

            // Used once, so a later plain restart goes back to the drawing.
            UserPreferenceCache.recreateAfterFirstLaunch = false;

            loadHelpFragment();

            toolbarTitle.setText(getString(R.string.first_launch));

        } else {

            Timber.w("UI loading default drawer fragment");

            loadDrawerFragment();
        }
    }

    private void handleReloadingUIFromSavedState(Bundle savedInstanceState) {

        if (savedInstanceState == null) {

            Timber.e("Cannot reload UI from null state");
            return;
        }

        MainActivity.NavigationDrawerState dState;

        // Bundle.getInt returns 0 when the key is absent, which is read as Drawing.
        int ordinal = savedInstanceState.getInt(Constants.navigationDrawerStateKey);
        dState = MainActivity.NavigationDrawerState.fromOrdinal(ordinal);
        if (dState == null) {

            Timber.e("Bad saved drawer state");
            return;
        }

        Timber.w("Reloading from saved drawer state = %s", dState);

        // Fragments are restored before the UI elements, since loadUIElements uses the restored
        // projectManager and active room.
        reloadFragments(dState);
        loadUIElements(dState);
    }

    private void reloadFragments(MainActivity.NavigationDrawerState dState) {

        // First takes the restored instance of the screen that was visible, by its tag, then
        // dismisses and recreates the dialog fragments, then makes new instances of the screens
        // not visible.
        switch (dState) {

            case Drawing:

                if (drawerFragment != null) {

                    Timber.e("Drawing fragment reference is already set");
                    return;
                }

                // The fragment manager restored the drawer fragment itself; only the reference is
                // recovered here.
                drawerFragment = (DrawerFragment)getSupportFragmentManager().findFragmentByTag(Constants.drawerFragmentTag);
                if (drawerFragment == null) {

                    Timber.e("Drawer fragment was not restored");
                    return;
                }

                // Applies the input enable that unlockUIAfterLoading deferred because no drawer
                // fragment existed at the time.
                if (enableInputOnDrawerFragmentInit) {

                    Timber.w("Enabling input after reloading drawer fragment from the saved state");

                    drawerFragment.setInputEnabled(true);
                    enableInputOnDrawerFragmentInit = false;
                }

                navigationView.setCheckedItem(R.id.nav_drawing);
                break;

            case TypeDatabase:

                if (typeDatabaseFragment != null) {

                    Timber.e("Type database fragment is already set");
                    return;
                }

                // A missing type database fragment is logged and the restore carries on.
                typeDatabaseFragment = (TypeDatabaseFragment)getSupportFragmentManager().findFragmentByTag(Constants.typeDatabaseFragmentTag);
                if (typeDatabaseFragment == null) {

                    Timber.e("Type database fragment was not restored");
                }

                navigationView.setCheckedItem(R.id.nav_type_database);
                break;

            case Projects:

                if (projectsFragment != null) {

                    Timber.e("Projects fragment reference is already set");
                    return;
                }
                projectsFragment = (ProjectsFragment)getSupportFragmentManager().findFragmentByTag(Constants.projectsFragmentTag);
                if (projectsFragment == null) {

                    Timber.e("Projects fragment was not restored");
                }

                navigationView.setCheckedItem(R.id.nav_projects);
                break;

            case Settings:

                // The settings fragment is created anew on each load, so no reference is restored
                navigationView.setCheckedItem(R.id.nav_settings);
                break;

            case Help:

                if (helpFragment != null) {

                    Timber.e("Help fragment reference is already set");
                    return;
                }

                helpFragment = (HelpFragment)getSupportFragmentManager().findFragmentByTag(Constants.helpFragmentTag);
                if (helpFragment == null) {

                    Timber.e("Help fragment was not restored");
                    return;
                }

                navigationView.setCheckedItem(R.id.nav_help);
                break;

            default:

                Timber.e("Unrecognized drawer state = %s", dState);
                break;
        }

        // Dialog fragments restored from the saved state are dismissed and created anew
        // so that they have appropriate dimensions
        roomsFragment = (RoomsFragment) getSupportFragmentManager().findFragmentByTag(Constants.roomsFragmentTag);
        // A dialog fragment brought back by the system is dismissed and replaced by a fresh one
        // created below.
        if (roomsFragment != null) {

            Timber.w("Rooms fragment is already added, dismissing (old instance has bad dimensions)");
            roomsFragment.dismiss();
        }
        initRoomsFragment();

        elementPropertiesFragment = (ElementPropertiesFragment) getSupportFragmentManager().findFragmentByTag(Constants.elementPropertiesFragmentTag);
        if (elementPropertiesFragment != null) {

            Timber.w("Element properties fragment is already added, dismissing (old instance has bad dimensions)");
            elementPropertiesFragment.dismiss();
        }
        initElementPropertiesFragment();

        // Each state creates only the fragments it did not restore; for example Help gets a new
        // drawer and type database fragment but keeps its restored help fragment.
        switch (dState) {

            case Drawing:

                helpFragment = HelpFragment.newInstance(0);
                typeDatabaseFragment = TypeDatabaseFragment.newInstance();
                break;

            case Projects:

                initDrawerFragment();
                helpFragment = HelpFragment.newInstance(0);
                typeDatabaseFragment = TypeDatabaseFragment.newInstance();
                break;

            case TypeDatabase:

                initDrawerFragment();
                helpFragment = HelpFragment.newInstance(0);
                break;

            case Settings:

                initDrawerFragment();
                helpFragment = HelpFragment.newInstance(0);
                typeDatabaseFragment = TypeDatabaseFragment.newInstance();
                break;

            case Help:

                initDrawerFragment();
                typeDatabaseFragment = TypeDatabaseFragment.newInstance();
                break;
        }

        Timber.w("Reloaded fragments");
    }

    // The UI is locked until the projects are loaded
    private void lockUIOnLoading() {

        // Until loaded is set again, toolbar clicks are ignored and the drawer cannot be opened.
        areProjectsFullyLoaded = false;
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        Timber.w("Locked UI on loading");
    }

    private void unlockUIAfterLoading() {

        // The flag is set on the calling thread, and the view changes are posted to the UI thread.
        areProjectsFullyLoaded = true;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                mainProgressBar.setVisibility(View.GONE);

                // Input is enabled now when the drawer fragment exists, or else by the first
                // initDrawerFragment or drawing restore that follows.
                if (drawerFragment != null) {

                    drawerFragment.setInputEnabled(true);

                } else {

                    Timber.w("Drawer fragment has not been initialized yet, deferring enabling input");
                    enableInputOnDrawerFragmentInit = true;
                }

                Timber.w("Unlocked UI after loading");
            }
        });
    }

    private void showSoftKeyboard() {

        // SHOW_IMPLICIT asks for the keyboard for the measurement box without forcing it.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {

            imm.showSoftInput(measurementET, InputMethodManager.SHOW_IMPLICIT);
        } else {
            Timber.e("Failed to show the soft keyboard");
        }
    }

    private void hideSoftKeyboard() {

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hiding needs a window token, so it is taken from the currently focused view; without one
        // nothing happens.
        if (imm != null && (getCurrentFocus() != null)) {

            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);

            Timber.i("Hid the soft keyboard");

        } else {
            Timber.i("Failed to hide the soft keyboard");
        }
    }

    private void setMenuIcons(boolean inDrawerFragment) {

        // Undo and centre icons and the clickable title apply only to the drawing; until the menu
        // exists only nothing happens.
        if (menu == null) {

            Timber.w("Menu not initialized (for setting icons)");
            return;
        }

        Timber.i("Setting menu icons, visible (in drawer fragment) = %b", inDrawerFragment);

        MenuItem item = menu.findItem(R.id.undo_icon);
        if (item != null) {

            item.setVisible(inDrawerFragment);
        }

        item = menu.findItem(R.id.center_camera_icon);
        if (item != null) {

            item.setVisible(inDrawerFragment);
        }

        // Keeps the title from opening the rooms dialog outside the drawing.
        toolbarTitle.setClickable(inDrawerFragment);
    }

    private void tryUpdateBtIcon() {

        // Posts updateBtIcon to the UI thread once both the menu and the tools exist.
        if (menu == null || btTools == null) {

            Timber.w("Failed to update Bluetooth icon");

        } else {

            // This method may be called from non-UI threads
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    updateBtIcon();
                }
            });
        }
    }

    private void updateBtIcon() {

        // Changes the icon, title, snackbar and progress bar only when the Bluetooth state differs
        // from the last one shown.
        MenuItem item = menu.findItem(R.id.bt_icon);
        if (item == null) {

            Timber.e("Bluetooth icon is null");
            return;
        }

        BluetoothState.BluetoothStateType newBtState = btTools.getCurrentState();

        Timber.i("Updating Bluetooth icon, new state = %s, old state = %s, explicit = %b, denied = %b",
                newBtState,
                btIconState,
                btRequestExplicit,
                btRequestDenied);

        // The previous state is kept, since btIconState changes only at the end but the
        // Disconnected case needs to know whether the connection was up before.
        BluetoothState.BluetoothStateType oldBtIconState = btIconState;

        // The icon is not updated without the coarse location permission
        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            return;
        }

        // No Bluetooth on the device, after a user request, gives a toast and leaves the recorded
        // state unchanged.
        if (!btTools.isBluetoothSupported() && newBtState == BluetoothState.BluetoothStateType.Disconnected && btRequestExplicit) {

            hideCurrentSnackbar();

            Toast.makeText(this, getString(R.string.no_bluetooth_info), Toast.LENGTH_LONG).show();

            return;
        }


        // Nothing happens on an unchanged state, so each transition shows its snackbar only once.
        if (btIconState == newBtState) {

            Timber.i("Bluetooth state not changed, returning");
            return;
        }

        switch (newBtState) {

            case Connected:

                item.setIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_bluetooth_connected_white_36dp)); // connected

                item.setTitle(getString(R.string.bluetooth_connected));

                // Connected: the connected icon and a snackbar; the progress bar goes away if the
                // connection was being set up.
                showInfoSnackbar(getString(R.string.bluetooth_connected), null, Snackbar.LENGTH_LONG, null);

                if (btIconState == BluetoothState.BluetoothStateType.Connecting) {

                    mainProgressBar.setVisibility(View.GONE);
                }

                // The user request is satisfied, so the next disconnect no longer counts as
                // user-initiated.
                btRequestExplicit = false;

                break;

            case Searching:

                item.setIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_bluetooth_searching_white_36dp)); // searching

                item.setTitle(getString(R.string.bluetooth_searching));

                // Searching uses the same icon as connecting, with a different title.
                if (btIconState == BluetoothState.BluetoothStateType.Connecting) {

                    mainProgressBar.setVisibility(View.GONE);
                }
                break;

            case Disconnected:

                item.setIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_bluetooth_disabled_white_36dp)); // disabled

                item.setTitle(getString(R.string.bluetooth_disconnected));

                // Disconnected clears the request flag so the next resume can ask to enable
                // Bluetooth again.
                UserPreferenceCache.isAfterBtRequest = false; // Reset this so Bluetooth can be requested again on resume

                // Losing an existing connection replaces the tools, through
                // initBtToolsAfterDisconnecting.
                if (oldBtIconState == BluetoothState.BluetoothStateType.Connected) {

                    initBtToolsAfterDisconnecting();
                }

                // Stopping a search removes the search snackbar and the progress bar.
                if (btIconState == BluetoothState.BluetoothStateType.Searching) {

                    hideCurrentSnackbar();
                    mainProgressBar.setVisibility(View.GONE);
                }

                // With the preference on or a user request, the progress bar is hidden; otherwise
                // it is hidden only when the search stopped, as above.
                if (UserPreferenceCache.getInstance().getUseBluetooth() || btRequestExplicit) {

                    mainProgressBar.setVisibility(View.GONE);

                } else {

                    if (btIconState == BluetoothState.BluetoothStateType.Searching) {

                        hideCurrentSnackbar();
                        mainProgressBar.setVisibility(View.GONE);
                    }
                }

                break;

            case Connecting:

                item.setIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_bluetooth_searching_white_36dp)); // searching

                item.setTitle(getString(R.string.bluetooth_connecting));

                showInfoSnackbar(getString(R.string.bluetooth_connecting_info), null, Snackbar.LENGTH_LONG, null);

                // Connecting shows the progress bar until a later state hides it.
                mainProgressBar.setVisibility(View.VISIBLE);
                break;

            default:

                Timber.e("Bad Bluetooth state, ordinal = %d", newBtState.ordinal());
                break;
        }

        // The new state is recorded for the next comparison.
        btIconState = newBtState;
    }

    /**
     * Puts a Bluetooth length into the open properties dialog and lets the tools forget the cached
     * action.
     */
    private synchronized void tryInsertPropertyMeasurement(float distMm) {

        Timber.i("Inserting property measurement (mm) = %f", distMm);

        elementPropertiesFragment.insertMeasurement(distMm);
        onMeasurementSuccessfullyInserted();
    }

    /**
     * Puts a Bluetooth length into the drawing; on success it clears the selected arrow and
     * redraws the arrows for the next element.
     */
    private synchronized boolean tryInsertDrawingMeasurement(float distMm) {

        Timber.i("Inserting drawing measurement (mm) = %f", distMm);

        // When the drawer rejects the value, the arrows are left as they are and false is
        // returned.
        if (!drawerFragment.insertMeasurement(distMm, moveElemStartBtn.isSelected())) {

            return false;
        }

        Timber.i("Resetting compass rose arrows after inserting measurement");

        // Remove selection of any arrow clicked before inserting the measurement
        if (compassRoseState.enabledArrows != CompassRoseState.CompassArrow.ArrowsAll
                && compassRoseState.enabledArrows != CompassRoseState.CompassArrow.ArrowsUpDown
                && compassRoseState.enabledArrows != CompassRoseState.CompassArrow.ArrowsLeftRight) {

            Timber.e("Bad enabled arrows = %s", compassRoseState.enabledArrows);
        }
        // The selected arrow is cleared for the next element, while the enabled arrows stay.
        compassRoseState.selectedArrow = CompassRoseState.CompassArrow.ArrowNone;

        // The arrow redraw is posted to the UI thread because this may run on a Bluetooth thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                final Constants.DrawElementType elementType = drawerFragment.getDrawElementType();
                boolean areSlantedEnabled = elementType != Constants.DrawElementType.Door
                        && elementType != Constants.DrawElementType.Hole
                        && elementType != Constants.DrawElementType.Window;
                refreshArrows(areSlantedEnabled);

                Timber.i("Refreshed arrows after inserting drawing measurement, slanted = %b", areSlantedEnabled);
            }
        });

        return true;
    }

    // MEASUREMENTS ...............................................................................

    private void onMeasurementFinished() {

        // Takes the typed length in meters, checks it and passes it to the drawing in millimeters.
        if (!isInDrawerFragment()) {

            Timber.e("No drawer fragment for measurement");
            return;
        }

        String text = measurementET.getText().toString();
        // An empty box submits nothing.
        if (text.isEmpty()) {

            return;
        }

        // Non-decimal text is rejected before parsing.
        if (!StringUtil.isDecimalFloat(text)) {

            Timber.e("Measurement is not a float");
            return;
        }

        // The US format means '.' is the decimal separator whatever the device locale, so "2.5"
        // reads as 2.5 m.
        DecimalFormat currNumberFormatter = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
        try {

            // The entered value is in meters
            float value = currNumberFormatter.parse(text).floatValue();

            Timber.i("Parsed text = \"%s\" to value = %f", text, value);

            // Zero is dropped silently; the range checks below warn the user.
            if (value == 0.0f) {

                Timber.w("Ignored measurement value == 0.0 mm");
                return;

            }

            // Values below minMeasurementM or above maxMeasurementM are refused with a snackbar.
            if (value < Constants.minMeasurementM) {

                Timber.w("Ignored measurement value < %f", Constants.minMeasurementM);

                showInfoSnackbar(R.string.measurement_too_small, "", Snackbar.LENGTH_SHORT, null);
                return;
            }

            if (value > Constants.maxMeasurementM) {

                Timber.w("Ignored measurement value > %f", Constants.maxMeasurementM);

                showInfoSnackbar(R.string.measurement_too_large, "", Snackbar.LENGTH_SHORT, null);
                return;
            }

            // Example: 2.5 m becomes 2500 mm.
            float distMm = value * 1000.0f;

            Timber.i("Inserting measurement (mm) = %f", distMm);

            // When the drawer refuses the value, the arrows keep their state.
            if (!drawerFragment.insertMeasurement(distMm, moveElemStartBtn.isSelected())) {

                return;
            }

            // Clears the chosen arrow after a successful insert, as the Bluetooth path does.
            compassRoseState.selectedArrow = CompassRoseState.CompassArrow.ArrowNone;

            runOnUiThread(new Runnable() {
                              @Override
                              public void run() {

                                  final Constants.DrawElementType drawnElementType = drawerFragment.getDrawElementType();
                                  boolean areSlantedEnabled = drawnElementType != Constants.DrawElementType.Door
                                          && drawnElementType != Constants.DrawElementType.Hole
                                          && drawnElementType != Constants.DrawElementType.Window;
                                  refreshArrows(areSlantedEnabled);

                                  Timber.i("Refreshed arrows after measurement finished, slanted = %b", areSlantedEnabled);
                              }
                          }
            );

        } catch (ParseException e) {

            Timber.e(e, "Failed to parse float");
        }
    }

    // COMPASS ROSE ...............................................................................

    private void refreshArrows(boolean slantedActivated) {

        // Redraws the arrows in three passes: activated for appearance, enabled from
        // compassRoseState.enabledArrows, and the selected arrow forced enabled and selected.
        Timber.i("Refreshing arrows, enabled = %s, selected = %s",
                compassRoseState.enabledArrows, compassRoseState.selectedArrow);

        Timber.i("Slanted activated = %b", slantedActivated);

        // Straight arrows are always activated, slanted ones only when requested
        compassArrowLeft.setActivated(true);
        compassArrowUp.setActivated(true);
        compassArrowRight.setActivated(true);
        compassArrowDown.setActivated(true);

        compassArrowRightUp.setActivated(slantedActivated);
        compassArrowRightDown.setActivated(slantedActivated);
        compassArrowLeftDown.setActivated(slantedActivated);
        compassArrowLeftUp.setActivated(slantedActivated);

        // Every arrow is disabled and unselected first, so only what the switches below turn on
        // remains.
        setAllArrowsEnabledState(false);
        resetAllArrowsSelectedState();

        // Example: ArrowsUpDown enables up and down only; with ArrowRight selected, the switch
        // after this also enables and selects right. Values with no case, such as ArrowNone, leave
        // everything off.
        switch (compassRoseState.enabledArrows) {

            case ArrowUp:
                compassArrowUp.setEnabled(true);
                break;
            case ArrowRight:
                compassArrowRight.setEnabled(true);
                break;
            case ArrowDown:
                compassArrowDown.setEnabled(true);
                break;
            case ArrowLeft:
                compassArrowLeft.setEnabled(true);
                break;
            case ArrowsUpDown:
                compassArrowUp.setEnabled(true);
                compassArrowDown.setEnabled(true);
                break;
            case ArrowsLeftRight:
                compassArrowLeft.setEnabled(true);
                compassArrowRight.setEnabled(true);
                break;

            case ArrowsAll:
                setAllArrowsEnabledState(true);
                break;

        }

        Timber.i("Setting selected state to true for arrow = %s", compassRoseState.selectedArrow);

        // The selected arrow stays usable even when it is not in the enabled set.
        switch (compassRoseState.selectedArrow) {

            case ArrowUp:
                compassArrowUp.setEnabled(true);
                compassArrowUp.setSelected(true);
                break;
            case ArrowRight:
                compassArrowRight.setEnabled(true);
                compassArrowRight.setSelected(true);
                break;
            case ArrowDown:
                compassArrowDown.setEnabled(true);
                compassArrowDown.setSelected(true);
                break;
            case ArrowLeft:
                compassArrowLeft.setEnabled(true);
                compassArrowLeft.setSelected(true);
                break;
            case ArrowRightUp:
                compassArrowRightUp.setEnabled(true);
                compassArrowRightUp.setSelected(true);
                break;
            case ArrowRightDown:
                compassArrowRightDown.setEnabled(true);
                compassArrowRightDown.setSelected(true);
                break;
            case ArrowLeftDown:
                compassArrowLeftDown.setEnabled(true);
                compassArrowLeftDown.setSelected(true);
                break;
            case ArrowLeftUp:
                compassArrowLeftUp.setEnabled(true);
                compassArrowLeftUp.setSelected(true);
                break;

            case ArrowsAll:
                Timber.e("Bad state for selected arrow: all");
                break;
        }
    }

    /**
     * Sets all eight arrows to the same enabled state.
     */
    private void setAllArrowsEnabledState(boolean enabled) {

        Timber.i("Setting all arrows enabled state = %b", enabled);

        compassArrowUp.setEnabled(enabled);
        compassArrowRightUp.setEnabled(enabled);
        compassArrowRight.setEnabled(enabled);
        compassArrowRightDown.setEnabled(enabled);
        compassArrowDown.setEnabled(enabled);
        compassArrowLeftDown.setEnabled(enabled);
        compassArrowLeft.setEnabled(enabled);
        compassArrowLeftUp.setEnabled(enabled);
    }

    /**
     * Clears the selected state of all eight arrows.
     */
    private void resetAllArrowsSelectedState() {

        Timber.i("Resetting all arrows selected state to false");

        compassArrowUp.setSelected(false);
        compassArrowRightUp.setSelected(false);
        compassArrowRight.setSelected(false);
        compassArrowRightDown.setSelected(false);
        compassArrowDown.setSelected(false);
        compassArrowLeftDown.setSelected(false);
        compassArrowLeft.setSelected(false);
        compassArrowLeftUp.setSelected(false);
    }

    // FABS LOGIC .................................................................................

    private void setFabForDrawing() {

        // Set the fab prompt
        setMainFabForCurrentElementType();

        // Set description, visibility and onClick
        fabMain.setContentDescription(getString(R.string.select_draw_element_type));
        fabMain.setVisibility(View.VISIBLE);
        // The main button is shared with the projects screen, so its listeners are set again on
        // every switch to the drawing.
        fabMain.setOnClickListener(onElemTypeFabClickListener);
        fabMain.setOnLongClickListener(onElemTypeFabLongClickListener);
    }

    private void setFabForProjects() {

        // In the project list the main button adds a project, on both click and long click.
        fabMain.setImageResource(R.drawable.ic_add_white_24dp);
        fabMain.setContentDescription(getString(R.string.add));
        fabMain.setVisibility(View.VISIBLE);
        fabMain.setOnClickListener(onAddProjectFabClickListener);
        fabMain.setOnLongClickListener(onAddProjectFabLongClickListener);
    }

    View.OnClickListener onAddProjectFabClickListener = new View.OnClickListener() {
        public void onClick(View v) {

            addNewProject();
        }
    };

    /**
     * Returning true consumes the long press, so no click follows it and only one project is
     * added.
     */
    View.OnLongClickListener onAddProjectFabLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {

            addNewProject();

            return true;
        }
    };

    /**
     * In the drawing, a click opens or closes the element-type menu.
     */
    View.OnClickListener onElemTypeFabClickListener = new View.OnClickListener() {
        public void onClick(View v) {

            toggleFabDrawElementMenu();
        }
    };

    View.OnLongClickListener onElemTypeFabLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {

            toggleFabDrawElementMenu();

            return true;
        }
    };

    /**
     * Closing also puts back the current type's icon on the main button, which showed a close icon
     * while the menu was open.
     */
    private void toggleFabDrawElementMenu() {

        if (isFabDrawElementMenuOpen) {

            closeFabDrawElementMenu();
            setMainFabForCurrentElementType();

        } else {

            openFabDrawElementMenu();
        }
    }

    /**
     * Tooltip calls are guarded with a version check at each call.
     */
    @SuppressLint("NewApi")
    private void openFabDrawElementMenu() {

        // Opens the element-type menu only in the drawing and only when it is closed.
        if (isFabDrawElementMenuOpen) {

            Timber.i("Fab menu is already open, ignoring request");
            return;
        }

        if (!isInDrawerFragment()) {

            Timber.e("Fab menu opening not in drawer fragment");
            return;
        }

        // Fabs are shifted up in portrait and left in landscape
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

            // In portrait each child button moves up by its own dimension; tooltips are set only
            // here, on Android O and newer.
            fabWall.setVisibility(View.VISIBLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) fabWall.setTooltipText(getText(R.string.wall));
            fabWall.animate().translationY(getResources().getDimension(R.dimen.fab_wall_shift) * -1);

            fabDoor.setVisibility(View.VISIBLE);
            fabDoor.animate().translationY(getResources().getDimension(R.dimen.fab_door_shift) * -1);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) fabDoor.setTooltipText(getText(R.string.door));

            fabHole.setVisibility(View.VISIBLE);
            fabHole.animate().translationY(getResources().getDimension(R.dimen.fab_hole_shift) * -1);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) fabHole.setTooltipText(getText(R.string.hole));

            fabWindow.setVisibility(View.VISIBLE);
            fabWindow.animate().translationY(getResources().getDimension(R.dimen.fab_window_shift) * -1);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) fabWindow.setTooltipText(getText(R.string.window));

            fabNoTypeElem.setVisibility(View.VISIBLE);
            fabNoTypeElem.animate().translationY(getResources().getDimension(R.dimen.fab_no_type_elem_shift) * -1);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) fabNoTypeElem.setTooltipText(getText(R.string.no_type_element));

            fabCustomObject.setVisibility(View.VISIBLE);
            fabCustomObject.animate().translationY(getResources().getDimension(R.dimen.fab_custom_object_shift) * -1);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) fabCustomObject.setTooltipText(getText(R.string.custom_object));

            // Highlights the button of the type currently in use.
            setIndividualFabsForElementType(drawerFragment.getDrawElementType());

        } else {

            // In landscape the buttons move left by the same amounts, and no tooltips are set.
            fabWall.setVisibility(View.VISIBLE);
            fabWall.animate().translationX(getResources().getDimension(R.dimen.fab_wall_shift) * -1);

            fabDoor.setVisibility(View.VISIBLE);
            fabDoor.animate().translationX(getResources().getDimension(R.dimen.fab_door_shift) * -1);

            fabHole.setVisibility(View.VISIBLE);
            fabHole.animate().translationX(getResources().getDimension(R.dimen.fab_hole_shift) * -1);

            fabWindow.setVisibility(View.VISIBLE);
            fabWindow.animate().translationX(getResources().getDimension(R.dimen.fab_window_shift) * -1);

            fabNoTypeElem.setVisibility(View.VISIBLE);
            fabNoTypeElem.animate().translationX(getResources().getDimension(R.dimen.fab_no_type_elem_shift) * -1);

            fabCustomObject.setVisibility(View.VISIBLE);
            fabCustomObject.animate().translationX(getResources().getDimension(R.dimen.fab_custom_object_shift) * -1);

            setIndividualFabsForElementType(drawerFragment.getDrawElementType());
        }

        // The main button shows a close icon while the menu is open.
        fabMain.setImageResource(R.drawable.ic_close_white_24dp);

        isFabDrawElementMenuOpen = true;
    }

    /**
     * Tints every child button with the primary colour, then the current type's button with the
     * accent colour; a null type changes nothing.
     */
    private void setIndividualFabsForElementType(Constants.DrawElementType elType) {

        if (elType == null) {

            Timber.e("Bad element type (setting fabs)");
            return;
        }

        fabWall.setBackgroundTintList(ContextCompat.getColorStateList(getApplicationContext(), R.color.primary));
        fabDoor.setBackgroundTintList(ContextCompat.getColorStateList(getApplicationContext(), R.color.primary));
        fabHole.setBackgroundTintList(ContextCompat.getColorStateList(getApplicationContext(), R.color.primary));
        fabWindow.setBackgroundTintList(ContextCompat.getColorStateList(getApplicationContext(), R.color.primary));
        fabNoTypeElem.setBackgroundTintList(ContextCompat.getColorStateList(getApplicationContext(), R.color.primary));
        fabCustomObject.setBackgroundTintList(ContextCompat.getColorStateList(getApplicationContext(), R.color.primary));

        switch (elType) {
            case Wall:
                fabWall.setBackgroundTintList(ContextCompat.getColorStateList(getApplicationContext(), R.color.accent));
                break;
            case Door:
                fabDoor.setBackgroundTintList(ContextCompat.getColorStateList(getApplicationContext(), R.color.accent));
                break;
            case Hole:
                fabHole.setBackgroundTintList(ContextCompat.getColorStateList(getApplicationContext(), R.color.accent));
                break;
            case Window:
                fabWindow.setBackgroundTintList(ContextCompat.getColorStateList(getApplicationContext(), R.color.accent));
                break;
            case NoTypeElement:
                fabNoTypeElem.setBackgroundTintList(ContextCompat.getColorStateList(getApplicationContext(), R.color.accent));
                break;
            case CustomObject:
                fabCustomObject.setBackgroundTintList(ContextCompat.getColorStateList(getApplicationContext(), R.color.accent));
                break;
            default:
                Timber.e("Bad element type for fab tinting");
                break;
        }
    }

    /**
     * Moves the child buttons back to offset 0 along the axis of the current orientation and hides
     * each one when its animation ends.
     */
    private void closeFabDrawElementMenu() {

        if (!isFabDrawElementMenuOpen) {

            Timber.i("Fab menu is already closed, ignoring request");
            return;
        }

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

            Timber.i("Closing fab menu for portrait");

            fabWall.animate().translationY(0).withEndAction(new Runnable() {
                @Override
                public void run() {

                    fabWall.setVisibility(View.GONE);
                }
            });

            fabDoor.animate().translationY(0).withEndAction(new Runnable() {
                @Override
                public void run() {

                    fabDoor.setVisibility(View.GONE);
                }
            });

            fabHole.animate().translationY(0).withEndAction(new Runnable() {
                @Override
                public void run() {

                    fabHole.setVisibility(View.GONE);
                }
            });

            fabWindow.animate().translationY(0).withEndAction(new Runnable() {
                @Override
                public void run() {

                    fabWindow.setVisibility(View.GONE);
                }
            });

            fabNoTypeElem.animate().translationY(0).withEndAction(new Runnable() {
                @Override
                public void run() {

                    fabNoTypeElem.setVisibility(View.GONE);
                }
            });

            fabCustomObject.animate().translationY(0).withEndAction(new Runnable() {
                @Override
                public void run() {

                    fabCustomObject.setVisibility(View.GONE);
                }
            });

        } else {

            Timber.i("Closing fab menu for landscape");

            fabWall.animate().translationX(0).withEndAction(new Runnable() {
                @Override
                public void run() {

                    fabWall.setVisibility(View.GONE);
                }
            });

            fabDoor.animate().translationX(0).withEndAction(new Runnable() {
                @Override
                public void run() {

                    fabDoor.setVisibility(View.GONE);
                }
            });

            fabHole.animate().translationX(0).withEndAction(new Runnable() {
                @Override
                public void run() {

                    fabHole.setVisibility(View.GONE);
                }
            });

            fabWindow.animate().translationX(0).withEndAction(new Runnable() {
                @Override
                public void run() {

                    fabWindow.setVisibility(View.GONE);
                }
            });

            fabNoTypeElem.animate().translationX(0).withEndAction(new Runnable() {
                @Override
                public void run() {

                    fabNoTypeElem.setVisibility(View.GONE);
                }
            });

            fabCustomObject.animate().translationX(0).withEndAction(new Runnable() {
                @Override
                public void run() {

                    fabCustomObject.setVisibility(View.GONE);
                }
            });
        }

        // The flag is cleared at once, without waiting for the animations.
        isFabDrawElementMenuOpen = false;
    }

    private void setMainFabForCurrentElementType() {

        // Shows the current element type's icon on the main button; a missing fragment or type
        // changes nothing.
        if (drawerFragment == null) {
            Timber.e("Drawer fragment is null");
            return;
        }

        final Constants.DrawElementType elType = drawerFragment.getDrawElementType();

        if (elType == null) {

            Timber.w("Bad element type (setting main fab)");
            return;
        }

        Timber.i("Setting main fab for element = %s", elType);

        switch (elType) {

            case Wall:
                fabMain.setImageResource(R.drawable.ic_wall_white_24dp);
                break;
            case Door:
                fabMain.setImageResource(R.drawable.ic_door_white_24dp);
                break;
            case Hole:
                fabMain.setImageResource(R.drawable.ic_hole_white_24dp);
                break;
            case Window:
                fabMain.setImageResource(R.drawable.ic_window_white_24dp);
                break;
            case NoTypeElement:
                fabMain.setImageResource(R.drawable.ic_no_type_elem_white_24dp);
                break;
            case CustomObject:
                fabMain.setImageResource(R.drawable.custom_object_white_24dp);
                break;
            default:
                Timber.e("Bad fab id");
                break;
        }
    }

    // FRAGMENT LOADING/DISMISSING ................................................................

    private void initDrawerFragment() {

        // A new drawer fragment takes over any input enable deferred by unlockUIAfterLoading.
        drawerFragment = DrawerFragment.newInstance();

        if (enableInputOnDrawerFragmentInit) {

            Timber.w("Enabling input after fresh drawer fragment instantiation");

            drawerFragment.setInputEnabled(true);
            enableInputOnDrawerFragmentInit = false;
        }
    }

    private void initRoomsFragment() {

        Timber.w("Initializing rooms fragment");

        // The activity is passed for both arguments.
        roomsFragment = RoomsFragment.newInstance(this, this);
    }

    private void initElementPropertiesFragment() {

        Timber.w("Initializing element properties fragment");

        elementPropertiesFragment = ElementPropertiesFragment.newInstance(this, this);
    }

    private void initProjectsFragment() {

        Timber.w("Initializing projects fragment");

        // Without a manager the projects fragment is created with -1 as its active index.
        int cachedActiveProject;

        if (projectManager == null) {

            Timber.e("Loading the projects fragment without a project manager");

            cachedActiveProject = -1;

        } else {

            cachedActiveProject = projectManager.getiActiveProject();
        }

        projectsFragment = ProjectsFragment.newInstance(cachedActiveProject);
    }

    private void loadDrawerFragment() {

        // Adds the drawer fragment into its own container; it needs an instance and refuses to be
        // added twice.
        if (drawerFragment == null) {

            Timber.e("Drawer fragment is null (loading)");
            return;
        }

        Timber.i("Loading drawer fragment");

        if (isInDrawerFragment()) {

            Timber.e("Loading drawer fragments which has already been loaded");
            return;
        }

        // The keyboard is hidden and the fixed views set up before the fragment is added.
        hideSoftKeyboard();

        loadUIElements(NavigationDrawerState.Drawing);

        // Preferences are refreshed each time the drawing is shown, so changes made in settings
        // apply.
        drawerFragment.refreshPreferences();

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        ft.add(R.id.fragment_drawer, drawerFragment, Constants.drawerFragmentTag);
        // commitNow makes isInDrawerFragment true as soon as this returns, which the caller's
        // following steps rely on.
        ft.commitNow();
    }

    private void loadHelpFragment() {

        // Help goes into the unpadded container, and commitNow makes it visible to the checks
        // right away.
        if (helpFragment == null) {

            Timber.e("Help fragment is null (loading)");
            return;
        }

        Timber.i("Loading help fragment");

        if (isInHelpFragment()) {

            Timber.e("Loading help fragment which has already been loaded");
            return;
        }

        loadUIElements(NavigationDrawerState.Help);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        ft.add(R.id.fragment_main_unpadded, helpFragment, Constants.helpFragmentTag);
        ft.commitNow();
    }

    private void loadProjectsFragment() {

        Timber.i("Loading projects fragment");

        if (isInProjectsFragment()) {

            Timber.e("Loading projects fragment which has already been loaded");
            return;
        }

        loadUIElements(NavigationDrawerState.Projects);

        // The projects fragment is created on the first visit, using the manager's active index at
        // that moment.
        if (projectsFragment == null) {

            initProjectsFragment();
        }

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        ft.add(R.id.fragment_main_padded, projectsFragment, Constants.projectsFragmentTag);
        ft.commitNow();
    }

    private void loadSettingsFragment() {

        Timber.i("Loading settings fragment");

        // Settings gets a new PreferenceViewFragment on every visit; no reference to it is kept.
        if (isInSettingsFragment()) {

            Timber.e("Loading settings fragment which has already been loaded");
            return;
        }

        loadUIElements(NavigationDrawerState.Settings);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        ft.add(R.id.fragment_main_padded, PreferenceViewFragment.newInstance(), Constants.settingsFragmentTag);
        ft.commitNow();
    }

    private void loadTypeDatabaseFragment() {

        // Type database goes into the unpadded container, like help.
        if (typeDatabaseFragment == null) {

            Timber.e("Type database fragment is null (loading)");
            return;
        }

        Timber.i("Loading type database fragment");

        if (isInTypeDatabaseFragment()) {

            Timber.e("Loading type database fragment which has already been loaded");
            return;
        }

        loadUIElements(NavigationDrawerState.TypeDatabase);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        ft.add(R.id.fragment_main_unpadded, typeDatabaseFragment, Constants.typeDatabaseFragmentTag);
        ft.commitNow();
    }

    private void tryUnloadAllFragments() {

        // Clears everything screen-specific before another screen is loaded: the snackbar, the
        // action mode, the keyboard and every loaded full-screen fragment.
        Timber.i("Trying to unload all fragments");

        // Dismiss the current snackbar and finish a pending action mode
        if (curSnackbar != null) {

            if (curSnackbar.isShownOrQueued()) {

                curSnackbar.dismiss();
            }

            curSnackbar = null;
        }

        if (actionMode != null) {

            actionMode.finish();
            actionMode = null;
        }

        hideSoftKeyboard();

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // All removals go into one transaction, committed immediately only when something was
        // removed.
        boolean unloadTransactionNeeded = false;
        // The padded and unpadded containers hold at most one fragment each, and whichever is
        // there is removed.
        Fragment fragment = fm.findFragmentById(R.id.fragment_main_padded);
        if (fragment != null) {

            if (isInDrawerFragment()) {

                Timber.e("Both main padded and drawer fragments are loaded");
            }

            Timber.i("Removing the main padded fragment");

            ft.remove(fragment);
            unloadTransactionNeeded = true;
        }
        fragment = fm.findFragmentById(R.id.fragment_main_unpadded);
        if (fragment != null) {

            if (isInDrawerFragment()) {

                Timber.e("Both main unpadded and drawer fragments are loaded");
            }

            Timber.i("Removing the main unpadded fragment");

            ft.remove(fragment);
            unloadTransactionNeeded = true;
        }
        // The drawer fragment lives in its own container and is removed by reference.
        if (isInDrawerFragment()) {

            Timber.i("Removing the drawer fragment");

            ft.remove(drawerFragment);
            unloadTransactionNeeded = true;
        }

        // Commit only if the action occurred
        if (unloadTransactionNeeded) {

            Timber.i("Committing fragment removal transaction");

            ft.commitNow();
        }
    }

    private void tryDismissRoomsFragment() {

        // Dismisses the rooms dialog when the drawing shows it.
        if (isInRoomsFragment()) {

            roomsFragment.dismiss();

            Timber.w("Dismissed the room fragment");
        }
    }

    private void tryDismissElementPropertiesFragment() {

        // Dismisses the properties dialog when it is registered.
        if (isInElementPropertiesFragment()) {

            elementPropertiesFragment.dismiss();

            Timber.w("Dismissed the element properties fragment");
        }
    }

    // FRAGMENT CHECKS ............................................................................

    private boolean isInDrawerFragment() {

        // A screen counts as shown only when its field is set, the instance is added and its tag
        // is found in the fragment manager.
        return (drawerFragment != null && drawerFragment.isAdded()
                && isFragmentLoaded(Constants.drawerFragmentTag));
    }

    private boolean isInHelpFragment() {

        return (helpFragment != null && helpFragment.isAdded()
                && isFragmentLoaded(Constants.helpFragmentTag));
    }

    private boolean isInProjectsFragment() {

        return (projectsFragment != null && projectsFragment.isAdded()
                && isFragmentLoaded(Constants.projectsFragmentTag));
    }

    private boolean isInSettingsFragment() {

        // Settings keeps no reference, so only its tag is checked.
        return isFragmentLoaded(Constants.settingsFragmentTag);
    }

    private boolean isInTypeDatabaseFragment() {

        return (typeDatabaseFragment != null && typeDatabaseFragment.isAdded()
                && isFragmentLoaded(Constants.typeDatabaseFragmentTag));
    }

    private boolean isInRoomsFragment() {

        Timber.i("Checking room fragment: drawer = %b, rooms added = %b, rooms loaded = %b",
                isInDrawerFragment(), roomsFragment.isAdded(), isFragmentLoaded(Constants.roomsFragmentTag));

        // The rooms dialog is counted only on top of the drawing.
        return (isInDrawerFragment() &&
                (roomsFragment != null && roomsFragment.isAdded()
                && isFragmentLoaded(Constants.roomsFragmentTag)));
    }

    private boolean isInElementPropertiesFragment() {

        return (elementPropertiesFragment != null && elementPropertiesFragment.isAdded()
                && isFragmentLoaded(Constants.elementPropertiesFragmentTag));
    }

    /**
     * Looks up the tag in the support fragment manager.
     */
    private boolean isFragmentLoaded(String tag) {

        return (getSupportFragmentManager().findFragmentByTag(tag) != null);
    }

    // PROJECT LOGIC ..............................................................................

    private void loadAllProjectsFromStorage() {

        // Starts the asynchronous load; completion arrives in onFinishedLoadingProjectsFromFiles.
        if (projectManager == null) {

            Timber.e("Cannot load projects, no project manager");
            return;
        }

        projectManager.loadAllProjectsAsync();
    }

    @Override
    public void onFinishedLoadingProjectsFromFiles() {

        // Runs when the asynchronous load is done: it shows the active room, fills the project
        // list, replays a deferred photo and finally unlocks the UI.
        if (isInDrawerFragment()) {

            Room activeRoom = projectManager.getActiveRoom();
            if (activeRoom != null) {

                drawerFragment.loadActiveRoom();
                toolbarTitle.setText(activeRoom.getName());

            } else {

                Timber.e("Bad active room after loading projects from files");
            }

            setMainFabForCurrentElementType();
        }

        // A projects fragment added before loading finished gets its adapter now.
        if (isInProjectsFragment()) {

            Timber.w("Initializing projects fragment adapter on projects loaded");

            projectsFragment.initAdapter(true);
        }

        // A photo that arrived before its project or room was loaded is applied now.
        if (ArgumentCache.getInstance().processPhotoOnProjectsLoaded) {

            Timber.w("Handling image capture on projects loaded from files");

            ArgumentCache.getInstance().processPhotoOnProjectsLoaded = false;

            // Replays through the result handler with OK, which reads the target still kept in
            // ArgumentCache.
            handleImageCapture(RESULT_OK);
        }

        // Unlocking comes last, so no input reaches the drawing before the room is loaded.
        unlockUIAfterLoading();
    }

    private void loadActiveProjectFromRetainedManager() {

        // Publishes the retained active project through ActiveProjectSingleton and hides the
        // progress bar.
        if (projectManager == null || projectManager.getActiveProject() == null) {

            Timber.e("Cannot load projects, project manager or active project not initialized");
            return;
        }

        Timber.i("Loading active project from manager");

        ActiveProjectSingleton.getInstance().setProject(projectManager.getActiveProject());

        mainProgressBar.setVisibility(View.GONE);

        if (isInDrawerFragment()) {

            setMainFabForCurrentElementType();
        }
    }

    private void saveAllProjectsToStorage() {

        // Saving is skipped until the manager reports that its projects have been loaded.
        if (projectManager == null) {

            Timber.e("Cannot save projects, no project manager");
            return;
        }

        if (!projectManager.areProjectsLoaded()) {

            Timber.w("Projects have not even been loaded yet, so there is no need to save them");
            return;
        }

        Timber.w("Saving all projects to storage");

        // The save runs asynchronously, so onPause does not wait for it.
        projectManager.saveAllProjectsAsync();
    }

    private void shareProject(int projectIndex) {

        // Shares the project at the given index through the sharing manager.
        Timber.i("Sharing project, index = %d", projectIndex);

        Project project = projectManager.getProject(projectIndex);

        sharingManager.share(project);
    }

    private void addNewProject() {

        // The manager creates and names the project from the base name; the list is updated only
        // when its fragment exists.
        String baseName = ProjectManager.GetNewProjectBaseName(this);

        Project newProject = projectManager.addNewProject(baseName);

        Timber.i("Adding new project, name = %s", newProject.getName());

        if (projectsFragment != null) {

            projectsFragment.addProject(newProject);
        }
    }

    // SNACKBARS ..................................................................................

    private void showBtDisconnectedSnackbar() {

        // Offers to reconnect, calling tryLoadBluetooth again.
        String snackbarMessage = getString(R.string.bluetooth_disconnected);

        curSnackbar = Snackbar.make(rootView, snackbarMessage, Snackbar.LENGTH_LONG)
                .setAction(
                        getString(R.string.reconnect),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                if (!btTools.tryLoadBluetooth()) {

                                    Timber.w("Failed to initiate Bluetooth scan");
                                }
                            }
                        });
        curSnackbar.show();
    }

    private void showBtSearchingSnackbar() {

        String snackbarMessage = getString(R.string.bluetooth_searching_info);

        // Stays until dismissed; its cancel action uses clear(false), the variant other than the
        // synchronous one used when finishing.
        curSnackbar = Snackbar.make(rootView, snackbarMessage, BaseTransientBottomBar.LENGTH_INDEFINITE)
                .setAction(
                        getString(R.string.cancel),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                btTools.clear(false);
                            }
                        });
        curSnackbar.show();
    }

    private void showDrawingUndoSnackbar(String message) {

        // A short snackbar whose undo calls the drawer's undo without arguments, and only while
        // the drawing is shown.
        curSnackbar = Snackbar.make(rootView, message, Snackbar.LENGTH_SHORT)
                .setAction(
                        getString(R.string.undo),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                if (!isInDrawerFragment()) {

                                    Timber.e("Undo on snackbar clicked but no drawer fragment");
                                    return;
                                }

                                drawerFragment.undo();
                            }
                        });
        curSnackbar.show();
    }

    private void showInstructionSnackbar(String message, boolean centerVertically, boolean pBgn) {

        // With pBgn the snackbar stays until dismissed, otherwise it shows for a long duration.
        int duration = pBgn ? BaseTransientBottomBar.LENGTH_INDEFINITE : BaseTransientBottomBar.LENGTH_LONG;
        curSnackbar = Snackbar.make(rootView, message, duration)
                .setAction(
                        getString(R.string.navigation_dismiss),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                // Dismissing hides the snackbar first, then tells the drawer the
                                // instruction is done.
                                hideCurrentSnackbar();

                                if (!isInDrawerFragment()) {

                                    Timber.e("Instruction snackbar finished but no drawer fragment");
                                    return;
                                }

                                drawerFragment.onInstructionSnackbarFinished();
                            }
                        });

        // The line limit is raised for longer instructions.
        View snackbarView = curSnackbar.getView();
        TextView tv = snackbarView.findViewById(R.id.snackbar_text);
        if (tv != null) {

            tv.setMaxLines(Constants.maxInstructionSnackbarTextViewLineCount);

        } else {

            Timber.e("Snackbar has no text view");
        }

        if (centerVertically) {

            // Centring needs the snackbar's parent to use CoordinatorLayout parameters, since the
            // cast here relies on it.
            CoordinatorLayout.LayoutParams p = (CoordinatorLayout.LayoutParams) snackbarView.getLayoutParams();
            p.gravity = Gravity.CENTER_VERTICAL;
            snackbarView.setLayoutParams(p);
        }

        curSnackbar.show();
    }

    private void showInfoSnackbar(int messageRes, String sAdditional, int dLength, View view) {

        // Loads the resource string and forwards it to the text version.
        String message = getString(messageRes);
        showInfoSnackbar(message, sAdditional, dLength, view);
    }

    private void showInfoSnackbar(String message, String sAdditional, int dLength, View view) {

        // Null or empty messages are rejected; extra text is appended after a colon, for example
        // message "M" with "Flat" becomes "M: Flat".
        if (message == null || message.isEmpty()) {

            Timber.e("Bad snackbar message");
            return;
        }

        if (sAdditional != null && !sAdditional.isEmpty()) {

            message += ": " + sAdditional;
        }

        // A given view anchors the snackbar, otherwise rootView does.
        if( view != null ) {

            curSnackbar = Snackbar.make(view, message, dLength);

        } else {

            curSnackbar = Snackbar.make(rootView, message, dLength);
        }

        curSnackbar.show();
    }
    private void hideCurrentSnackbar() {

        // Dismisses only a snackbar shown or queued; the reference is kept.
        if (curSnackbar != null && curSnackbar.isShownOrQueued()) {

            curSnackbar.dismiss();
        }
    }

    // LOCALIZATION ...............................................................................

    @Override
    protected void attachBaseContext(Context base) {

        // The context is wrapped with the saved locale before any resources are loaded; onResume
        // applies the locale again on every return.
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }
}
