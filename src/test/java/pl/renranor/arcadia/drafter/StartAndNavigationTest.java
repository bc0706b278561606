package pl.renranor.arcadia.drafter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.renranor.arcadia.drafter.AppFixture.click;
import static pl.renranor.arcadia.drafter.AppFixture.isShown;
import static pl.renranor.arcadia.drafter.AppFixture.nav;
import static pl.renranor.arcadia.drafter.AppFixture.title;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import pl.renranor.arcadia.drafter.global.ActiveProjectSingleton;

@RunWith(RobolectricTestRunner.class)
public class StartAndNavigationTest {

    @Test
    public void firstStartMakesTheDefaultProjectAndShowsTheHelpSliderThenTheRoom() {
        MainActivity activity = AppFixture.startFresh();

        assertNull(ShadowToast.getLatestToast());
        assertEquals("Project 1", ActiveProjectSingleton.getInstance().getProject().getName());
        assertTrue(isShown(activity, "help_fragment"));

        ViewPager pager = activity.findViewById(R.id.help_vp);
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

        String[][] screens = {{"projects_fragment"}, {"type_database_fragment"}, {"settings_fragment"}, {"help_fragment"}};
        int[] items = {R.id.nav_projects, R.id.nav_type_database, R.id.nav_settings, R.id.nav_help};
        for (int i = 0; i < items.length; i++) {
            nav(activity, items[i]);
            assertTrue(screens[i][0], isShown(activity, screens[i][0]));
            activity.onBackPressed();
            AppFixture.idle();
            assertTrue(isShown(activity, "drawer_fragment"));
        }

        nav(activity, R.id.nav_company);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse(activity.getString(R.string.company_url)), browser.getData());

        activity.onBackPressed();
        AppFixture.dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }
}
