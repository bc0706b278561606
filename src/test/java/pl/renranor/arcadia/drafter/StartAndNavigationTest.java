/*
 * Covers start-up and navigation. One test checks that a fresh start creates the default project
 * and shows the help slider before the first room. Another checks that every drawer item reaches
 * its screen and that back returns to the drawing. A third checks that answering the permission
 * prompt restarts the app, but only once. Screens are identified by fragment tag and by the
 * toolbar title.
 */
package pl.renranor.arcadia.drafter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.renranor.arcadia.drafter.AppFixture.click;
import static pl.renranor.arcadia.drafter.AppFixture.isShown;
import static pl.renranor.arcadia.drafter.AppFixture.nav;
import static pl.renranor.arcadia.drafter.AppFixture.title;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import pl.renranor.arcadia.drafter.global.ActiveProjectSingleton;

@RunWith(RobolectricTestRunner.class)
public class StartAndNavigationTest {

    @Test
    @Config(qualifiers = "xhdpi")
    public void firstStartMakesTheDefaultProjectAndShowsTheHelpSliderThenTheRoom() {
        MainActivity activity = AppFixture.startFresh();

        // A first start must raise no toast.
        assertNull(ShadowToast.getLatestToast());
        assertEquals("Project 1", ActiveProjectSingleton.getInstance().getProject().getName());
        assertTrue(isShown(activity, "help_fragment"));
        TextView dot = (TextView) ((ViewGroup) activity.findViewById(R.id.dots_layout)).getChildAt(0);
        // getDimension and getTextSize both return pixels, so under xhdpi both sides carry the
        // same density scaling.
        assertEquals(activity.getResources().getDimension(R.dimen.dot_size), dot.getTextSize(), 0.01f);

        ViewPager pager = activity.findViewById(R.id.help_vp);
        // One next click per page goes past the last page and leaves the slider for the drawing
        // screen.
        int pages = pager.getAdapter().getCount();
        for (int i = 0; i < pages; i++)
            click(activity, R.id.next_btn);

        assertTrue(isShown(activity, "drawer_fragment"));
        assertEquals("Room 1", title(activity));
    }

    @Test
    public void drawerReachesEveryScreenAndBackReturnsToDrawingThenAsksBeforeQuitting() {
        MainActivity activity = AppFixture.start();
        assertTrue(isShown(activity, "drawer_fragment"));

        // Each row holds one fragment tag, matched by index with the navigation ids in items.
        String[][] screens = {{"projects_fragment"}, {"type_database_fragment"}, {"settings_fragment"}, {"help_fragment"}};
        int[] items = {R.id.nav_projects, R.id.nav_type_database, R.id.nav_settings, R.id.nav_help};
        for (int i = 0; i < items.length; i++) {
            nav(activity, items[i]);
            assertTrue(screens[i][0], isShown(activity, screens[i][0]));
            activity.onBackPressed();
            // Idling lets the back-stack change finish before the drawing fragment is checked.
            AppFixture.idle();
            assertTrue(isShown(activity, "drawer_fragment"));
        }

        nav(activity, R.id.nav_company);
        // The company item opens its URL in a browser instead of showing a fragment.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse(activity.getString(R.string.company_url)), browser.getData());

        activity.onBackPressed();
        // Back from the drawing screen asks for confirmation; the positive button finishes the
        // activity.
        AppFixture.dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theAnswerToThePermissionPromptRestartsTheAppOnceAndTheBrowserDoesNot() {
        MainActivity activity = AppFixture.start();
        // The activity is paused while the answer arrives and resumed afterwards, as when a real
        // prompt covers it; a denied answer still makes it finish and start itself again.
        AppFixture.controller.pause();
        activity.onRequestPermissionsResult(5, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        AppFixture.controller.resume();
        assertTrue(activity.isFinishing());

        ActivityController<MainActivity> restart = Robolectric.buildActivity(MainActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup();
        MainActivity restarted = restart.get();
        AppFixture.waitFor(() -> isShown(restarted, "drawer_fragment"));
        nav(restarted, R.id.nav_company);
        // Returning from the browser runs a full stop, restart and resume cycle; the activity must
        // not finish this time, so only the permission answer causes a restart.
        restart.pause().stop().restart().start().resume();
        assertFalse(restarted.isFinishing());
    }
}
