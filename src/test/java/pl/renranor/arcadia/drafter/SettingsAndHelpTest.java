/*
 * Checks that changes made on the settings screen reach the app's UserPreferenceCache, and that
 * choosing a language restarts MainActivity in that locale with matching help images. The tests
 * set values directly on the preference objects, which persists them, and then idle so the app can
 * react. The JVM default locale is captured for each test instance and restored afterwards,
 * because the language test leaves the app running in another locale.
 */
package pl.renranor.arcadia.drafter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.renranor.arcadia.drafter.AppFixture.click;
import static pl.renranor.arcadia.drafter.AppFixture.isShown;
import static pl.renranor.arcadia.drafter.AppFixture.nav;

import android.content.Intent;
import android.widget.ImageView;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

import pl.renranor.arcadia.drafter.global.UserPreferenceCache;
import pl.renranor.arcadia.drafter.surface.DrawerSurface.DrawerSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndHelpTest {
    /**
     * Captured when the instance is created, before the test body can change it.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    private static PreferenceFragmentCompat settings(MainActivity activity) {
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentByTag("settings_fragment");
    }

    @Test
    public void settingsAreStoredAndReachTheApp() {
        MainActivity activity = AppFixture.start();
        nav(activity, R.id.nav_settings);
        PreferenceFragmentCompat settings = settings(activity);

        ((ListPreference) settings.findPreference("grid_mode")).setValue("1");
        ((ListPreference) settings.findPreference("def_sharing_mode")).setValue("2");
        ((SwitchPreferenceCompat) settings.findPreference("intersecting_walls")).setChecked(true);
        ((SwitchPreferenceCompat) settings.findPreference("compass_rose")).setChecked(false);
        AppFixture.idle();

        UserPreferenceCache cache = UserPreferenceCache.getInstance();
        assertEquals(DrawerSurfaceView.GridModeType.Lines, cache.getGridMode());
        assertEquals(2, cache.getDefSharingMode().ordinal());
        assertTrue(cache.getIntersectingWalls());
        assertEquals(false, cache.getUseCompassRose());
    }

    @Test
    public void languageChangeRestartsTheAppInItsLanguageWithItsHelpScreens() {
        MainActivity activity = AppFixture.start();
        nav(activity, R.id.nav_settings);
        ((ListPreference) settings(activity).findPreference("def_languageMode")).setValue("0");
        AppFixture.idle();

        assertTrue(activity.isFinishing());
        // The finishing activity has started a new launch; building a fresh MainActivity from that
        // intent plays the part of the restart.
        Intent restart = shadowOf(activity).getNextStartedActivity();
        MainActivity polish = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        AppFixture.waitFor(() -> isShown(polish, "drawer_fragment"));
        assertEquals("pl", polish.getResources().getConfiguration().getLocales().get(0).getLanguage());

        nav(polish, R.id.nav_help);
        ViewPager pager = polish.findViewById(R.id.help_vp);
        ImageView first = pager.getChildAt(0).findViewById(R.id.help_item_iv);
        // The first help page shows the Polish variant of its image, so the help screens follow
        // the chosen language.
        assertEquals(R.drawable.help_2nav_scr_pl_ver, shadowOf(first.getDrawable()).getCreatedFromResId());
        // The back button leaves help and returns to the drawing screen.
        click(polish, R.id.back_btn);
        assertTrue(isShown(polish, "drawer_fragment"));
    }
}
