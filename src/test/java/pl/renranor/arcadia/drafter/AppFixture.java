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
import pl.renranor.arcadia.drafter.global.UserPreferenceCache;
import pl.renranor.arcadia.drafter.model.Room;
import pl.renranor.arcadia.drafter.surface.DrawerSurface.DrawerSurfaceView;

/**
 * Starts MainActivity as the launcher does and drives it; resets the app's static state first.
 */
public final class AppFixture {
    private static long eventTime = 10_000;

    public static ActivityController<MainActivity> controller;

    /** Starts the app after its first launch, with the drawing tutorial done. */
    public static MainActivity start() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("first_launch", false)
                .putInt("drawing_help_state", Constants.DrawingHelpState.Finished.ordinal()).commit();
        return startFresh();
    }

    /** Starts the app with whatever the preferences and files hold. */
    public static MainActivity startFresh() {
        UserPreferenceCache.isAfterBtRequest = false;
        UserPreferenceCache.isOnHandlePermissionRequest = false;
        UserPreferenceCache.isAfterPermissionRequest = false;
        UserPreferenceCache.isAfterLocationPermissionDeny = false;
        UserPreferenceCache.isAfterLanguageSet = false;
        UserPreferenceCache.isAfterPhotoCapture = false;
        UserPreferenceCache.isAfterRecreate = false;
        UserPreferenceCache.recreateAfterFirstLaunch = false;
        ActiveProjectSingleton.getInstance().setProject(null);

        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        waitFor(() -> ActiveProjectSingleton.getInstance().getProject() != null);
        idle();
        return activity;
    }

    /** Runs the main looper and lets background tasks finish until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            idle();
            SystemClock.sleep(20);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
        if (!condition.getAsBoolean())
            throw new AssertionError("condition not reached");
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Room room() {
        return ActiveProjectSingleton.getInstance().getProject().getActiveRoom();
    }

    public static DrawerSurfaceView surface(MainActivity activity) {
        return (DrawerSurfaceView) activity.getSupportFragmentManager().findFragmentByTag("drawer_fragment").getView();
    }

    public static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Picks a toolbar action as a user's tap on it does. */
    public static void menu(MainActivity activity, int id) {
        ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /** Types into the measurement box and presses Done. */
    public static void typeMeasurement(MainActivity activity, String text) {
        android.widget.EditText box = activity.findViewById(R.id.measurement_et);
        box.setText(text);
        box.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        idle();
    }

    /** A tap far in time from the one before, so that no two taps make a double tap. */
    public static void tap(View view, float x, float y) {
        eventTime += 1000;
        touch(view, eventTime, MotionEvent.ACTION_DOWN, x, y);
        touch(view, eventTime + 50, MotionEvent.ACTION_UP, x, y);
    }

    public static void doubleTap(View view, float x, float y) {
        tap(view, x, y);
        touch(view, eventTime + 150, MotionEvent.ACTION_DOWN, x, y);
        touch(view, eventTime + 200, MotionEvent.ACTION_UP, x, y);
    }

    public static void drag(View view, float fromX, float fromY, float toX, float toY) {
        eventTime += 1000;
        touch(view, eventTime, MotionEvent.ACTION_DOWN, fromX, fromY);
        for (int i = 1; i <= 5; i++)
            touch(view, eventTime + 40 * i, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * i / 5, fromY + (toY - fromY) * i / 5);
        touch(view, eventTime + 400, MotionEvent.ACTION_UP, toX, toY);
    }

    private static void touch(View view, long time, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(eventTime, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        idle();
    }

    private AppFixture() {
    }
}
