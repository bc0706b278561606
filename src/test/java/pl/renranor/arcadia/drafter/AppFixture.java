/*
 * Test helpers that start MainActivity through the package's launcher intent and then drive it
 * with clicks, menu picks, typed text and synthetic touch gestures. startFresh first clears the
 * static flags, the active project, the element type cache and the meter device manager singleton,
 * so that a test never sees what an earlier one left behind. It then waits until a project is
 * loaded and empties the queue of started activities. waitFor and idle run the main looper and
 * give background work time to finish, and the other helpers call idle after each action so that
 * posted work has run before the test asserts. The gesture helpers share one event clock, so
 * gestures never overlap in time.
 */
package pl.renranor.arcadia.drafter;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

import pl.renranor.arcadia.drafter.global.ActiveProjectSingleton;
import pl.renranor.arcadia.drafter.global.Constants;
import pl.renranor.arcadia.drafter.global.ElementTypeCache;
import pl.renranor.arcadia.drafter.global.UserPreferenceCache;
import pl.renranor.arcadia.drafter.model.Room;
import pl.renranor.arcadia.drafter.surface.DrawerSurface.DrawerSurfaceView;

/**
 * Starts MainActivity as the launcher does and drives it; resets the app's static state first.
 */
public final class AppFixture {
    /**
     * Shared event clock in milliseconds; each gesture first moves it forward by 1000 ms, so
     * gestures that follow one another never fall within each other's time window.
     */
    private static long eventTime = 10_000;

    /**
     * The controller of the activity that startFresh started last; tests use it to drive the
     * activity's lifecycle, for example pause, stop and destroy to make the app save.
     */
    public static ActivityController<MainActivity> controller;

    /** Starts the app after its first launch, with the drawing tutorial done. */
    public static MainActivity start() {
        // Writes the preferences synchronously with commit, so they are already stored when the
        // activity reads them during setup.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("first_launch", false)
                .putInt("drawing_help_state", Constants.DrawingHelpState.Finished.ordinal()).commit();
        return startFresh();
    }

    /** Starts the app with whatever the preferences and files hold. */
    public static MainActivity startFresh() {
        // These static fields outlive any one activity, so they are cleared here so that a start
        // does not follow flags left by a previous test.
        UserPreferenceCache.isAfterBtRequest = false;
        UserPreferenceCache.isOnHandlePermissionRequest = false;
        UserPreferenceCache.isAfterPermissionRequest = false;
        UserPreferenceCache.isAfterLocationPermissionDeny = false;
        UserPreferenceCache.isAfterLanguageSet = false;
        UserPreferenceCache.isAfterPhotoCapture = false;
        UserPreferenceCache.isAfterRecreate = false;
        UserPreferenceCache.recreateAfterFirstLaunch = false;
        // With no project set, the waitFor below only passes once the new activity has loaded its
        // own project.
        ActiveProjectSingleton.getInstance().setProject(null);
        ElementTypeCache types = ElementTypeCache.getInstance();
        // Removes every wall, door, hole, window and custom object type by name and kind, so each
        // start loads its types from files and defaults again.
        for (String name : types.getWallTypeNames()) types.tryRemoveType(name, Constants.DrawElementType.Wall);
        for (String name : types.getDoorTypeNames()) types.tryRemoveType(name, Constants.DrawElementType.Door);
        for (String name : types.getHoleTypeNames()) types.tryRemoveType(name, Constants.DrawElementType.Hole);
        for (String name : types.getWindowTypeNames()) types.tryRemoveType(name, Constants.DrawElementType.Window);
        for (String name : types.getCustomObjectTypeNames()) types.tryRemoveType(name, Constants.DrawElementType.CustomObject);
        types.getCurElementTypes().clear();
        try {
            // the meter SDK stand-in's singleton, bound to the last test's context
            java.lang.reflect.Field sdk = ch.leica.sdk.Devices.DeviceManager.class.getDeclaredField("instance");
            sdk.setAccessible(true);
            sdk.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }

        // As a device's launcher does: the manifest's launcher intent
        android.content.Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup() runs the activity through create, start and resume and makes it visible.
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity activity = controller.get();
        waitFor(() -> ActiveProjectSingleton.getInstance().getProject() != null);
        // the permission prompt of a fresh start
        while (shadowOf(activity).getNextStartedActivityForResult() != null) ;
        while (shadowOf(activity).getNextStartedActivity() != null) ;
        return activity;
    }

    /** Runs the main looper and lets background tasks finish until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        // Up to 200 rounds: each round runs the main looper, advances Robolectric's clock by 20 ms
        // so delayed messages become due, and sleeps 20 ms of real time for background threads,
        // which is about 4 s of real sleep at most.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            idle();
            SystemClock.sleep(20);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One last looper run and check after the loop, so a condition reached in the final round
        // still passes.
        idle();
        if (!condition.getAsBoolean())
            throw new AssertionError("condition not reached");
    }

    /**
     * Runs every task on the main looper that is due at the current simulated time.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Needs a loaded project; the active room of the active project.
     */
    public static Room room() {
        return ActiveProjectSingleton.getInstance().getProject().getActiveRoom();
    }

    /**
     * The drawer fragment's root view is the drawing surface; the cast fails if it is some other
     * view.
     */
    public static DrawerSurfaceView surface(MainActivity activity) {
        return (DrawerSurfaceView) activity.getSupportFragmentManager().findFragmentByTag("drawer_fragment").getView();
    }

    public static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    public static void nav(MainActivity activity, int id) {
        ((com.google.android.material.navigation.NavigationView) activity.findViewById(R.id.nav_view))
                .getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /**
     * False for a missing fragment, one not yet added, or one that is hidden.
     */
    public static boolean isShown(MainActivity activity, String tag) {
        androidx.fragment.app.Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment != null && fragment.isAdded() && !fragment.isHidden();
    }

    public static String title(MainActivity activity) {
        return ((android.widget.TextView) activity.findViewById(R.id.toolbar_title)).getText().toString();
    }

    /**
     * Null when no snackbar text is in the view hierarchy, i.e. no snackbar is showing.
     */
    public static String snackbar(MainActivity activity) {
        android.widget.TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /** The grid cell at a position, laid out. */
    public static View gridItem(MainActivity activity, int gridId, int position) {
        // A RecyclerView only binds view holders during layout, so the grid is measured and laid
        // out at 1000 by 2000 px first; a position outside the laid-out rows yields no holder and
        // the call below fails.
        androidx.recyclerview.widget.RecyclerView grid = activity.findViewById(gridId);
        grid.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1000, 2000);
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Picks an item of the contextual action bar. */
    public static void actionItem(MainActivity activity, int id) {
        // Contextual action items exist in the views only while the action mode is showing.
        View item = activity.findViewById(id);
        if (item == null)
            throw new AssertionError("no action item shown");
        item.performClick();
        idle();
    }

    /** The view of a dialog fragment shown under the tag. */
    public static View dialogView(MainActivity activity, String tag) {
        // Returns the root view of the dialog fragment found under that tag.
        return activity.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    /** Presses a button of the dialog shown last. */
    public static void dialogButton(int which) {
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(which).performClick();
        idle();
    }

    /** Picks a toolbar action as a user's tap on it does. */
    public static void menu(MainActivity activity, int id) {
        ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /** Types into the measurement box and presses Done. */
    public static void typeMeasurement(MainActivity activity, String text) {
        // Setting the text and sending IME_ACTION_DONE triggers the box's editor action handling,
        // as pressing Done on the keyboard does.
        android.widget.EditText box = activity.findViewById(R.id.measurement_et);
        box.setText(text);
        box.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        idle();
    }

    /** A tap far in time from the one before, so that no two taps make a double tap. */
    public static void tap(View view, float x, float y) {
        // Example: from a clock of 10000 the down goes out at 11000 and the up at 11050, one
        // second after the previous gesture.
        eventTime += 1000;
        touch(view, eventTime, eventTime, MotionEvent.ACTION_DOWN, x, y);
        touch(view, eventTime, eventTime + 50, MotionEvent.ACTION_UP, x, y);
        idle();
    }

    /** Two taps at once, with no frame run between them. */
    public static void doubleTap(View view, float x, float y) {
        // The second down comes 100 ms after the first up, close enough in time for the surface to
        // read the two taps as a double tap.
        eventTime += 1000;
        touch(view, eventTime, eventTime, MotionEvent.ACTION_DOWN, x, y);
        touch(view, eventTime, eventTime + 50, MotionEvent.ACTION_UP, x, y);
        touch(view, eventTime + 150, eventTime + 150, MotionEvent.ACTION_DOWN, x, y);
        touch(view, eventTime + 150, eventTime + 200, MotionEvent.ACTION_UP, x, y);
        idle();
    }

    /**
     * Five moves every 40 ms, each i/5 of the way: from x 100 to 200 the moves go to 120, 140,
     * 160, 180 and 200, and the up follows 400 ms after the down.
     */
    public static void drag(View view, float fromX, float fromY, float toX, float toY) {
        eventTime += 1000;
        touch(view, eventTime, eventTime, MotionEvent.ACTION_DOWN, fromX, fromY);
        for (int i = 1; i <= 5; i++)
            touch(view, eventTime, eventTime + 40 * i, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * i / 5, fromY + (toY - fromY) * i / 5);
        touch(view, eventTime, eventTime + 400, MotionEvent.ACTION_UP, toX, toY);
        idle();
    }

    /** Two fingers moving apart from the centre, from the distance to the distance. */
    public static void pinch(View view, float x, float y, float from, float to) {
        // d is each finger's distance from the centre, so the span is 2d; from 50 to 110 the steps
        // give d = 50, 60, 70, 80, 90, 100, 110, and event times run 20 ms apart.
        eventTime += 1000;
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[0].id = 0;
        ids[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        long time = eventTime;
        for (int step = 0; step <= 6; step++) {
            float d = from + (to - from) * step / 6;
            at[0].x = x - d;
            at[0].y = y;
            at[1].x = x + d;
            at[1].y = y;
            // Pointer index 1 is shifted into the action's pointer-index bits: the second finger
            // goes down at step 0 and up at step 6, with plain moves between.
            int action = step == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                    : step == 6 ? MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                    : MotionEvent.ACTION_MOVE;
            if (step == 0)
                touch(view, eventTime, time, MotionEvent.ACTION_DOWN, x - d, y);
            // time is incremented before use, so the six steps fall at 20, 40 … 140 ms after the
            // down.
            MotionEvent event = MotionEvent.obtain(eventTime, time += 20, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        // The first finger lifts where it ended, at x - to, 20 ms after the last two-finger event.
        touch(view, eventTime, time + 20, MotionEvent.ACTION_UP, x - to, y);
        idle();
    }

    /**
     * Sends a single-pointer event with no meta state and recycles it once it has been dispatched.
     */
    private static void touch(View view, long downTime, long time, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private AppFixture() {
    }
}
