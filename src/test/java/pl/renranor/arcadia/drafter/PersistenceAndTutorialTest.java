/*
 * Robolectric tests of what survives leaving the app and of the drawing tutorial. The first test
 * draws a wall, adds a wall type and destroys the activity, waits for the types file to hold the
 * new type, then starts again and checks that the type, the wall and its undo step came back. The
 * second test starts with the tutorial unfinished, checks the snackbar instruction after each tap,
 * and checks that dismissing it stores the finished state.
 */
package pl.renranor.arcadia.drafter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pl.renranor.arcadia.drafter.AppFixture.click;
import static pl.renranor.arcadia.drafter.AppFixture.doubleTap;
import static pl.renranor.arcadia.drafter.AppFixture.menu;
import static pl.renranor.arcadia.drafter.AppFixture.room;
import static pl.renranor.arcadia.drafter.AppFixture.snackbar;
import static pl.renranor.arcadia.drafter.AppFixture.surface;
import static pl.renranor.arcadia.drafter.AppFixture.tap;
import static pl.renranor.arcadia.drafter.AppFixture.typeMeasurement;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.renranor.arcadia.drafter.global.Constants;
import pl.renranor.arcadia.drafter.global.ElementTypeCache;
import pl.renranor.arcadia.drafter.model.ElementProperties;
import pl.renranor.arcadia.drafter.surface.DrawerSurface.DrawerSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class PersistenceAndTutorialTest {

    @Test
    public void leavingTheAppSavesProjectsAndTypesAndTheNextStartLoadsThemWithTheirUndo() {
        MainActivity activity = AppFixture.start();
        DrawerSurfaceView dsv = surface(activity);
        AppFixture.waitFor(() -> dsv.getWidth() > 0);
        tap(dsv, dsv.getWidth() / 2f, dsv.getHeight() / 2f);
        click(activity, R.id.compass_arrow_down);
        typeMeasurement(activity, "3.25");
        doubleTap(dsv, dsv.getWidth() / 2f, dsv.getHeight() / 2f);
        ElementProperties brick = new ElementProperties();
        brick.elementType = Constants.DrawElementType.Wall;
        ElementTypeCache.getInstance().addType("Brick", Constants.DrawElementType.Wall, brick);

        // Destroying the activity makes the app save; the file is written in the background, hence
        // the wait below.
        AppFixture.controller.pause().stop().destroy();
        java.io.File types = new java.io.File(activity.getFilesDir(), "ArCADia/Drafter/wall_types.json");
        AppFixture.waitFor(() -> types.exists() && pl.renranor.arcadia.drafter.utility.FileUtil.readFile(types).contains("Brick"));

        // startFresh keeps the preferences and files, so the second start loads what the first one
        // saved.
        MainActivity next = AppFixture.startFresh();
        assertTrue(ElementTypeCache.getInstance().typeNameExists("Brick", Constants.DrawElementType.Wall));
        assertEquals(1, room().getWalls().size());
        assertEquals(3250f, room().getWalls().get(0).getDisplayedLengthMM(), 0.01f);
        assertEquals(180f, room().getWalls().get(0).calcNodeAngle(), 0.01f);

        // Undo after the restart removing the wall shows that the undo history was saved and
        // loaded with the project.
        menu(next, R.id.undo_icon);
        assertTrue(room().getWalls().isEmpty());
    }

    @Test
    public void tutorialShowsAnInstructionPerStepAndItsDismissEndsIt() {
        // Only first_launch is set, not drawing_help_state, so the tutorial runs; its state is
        // then read with 0 as the default.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("first_launch", false).commit();
        MainActivity activity = AppFixture.startFresh();
        DrawerSurfaceView dsv = surface(activity);
        AppFixture.waitFor(() -> dsv.getWidth() > 0);
        String[] steps = activity.getResources().getStringArray(R.array.drawing_help_instructions);
        // Instruction i of the array is shown at step i: step 0 at start, then one step per tap.
        assertEquals(steps[0], snackbar(activity));

        tap(dsv, dsv.getWidth() / 2f - 60, dsv.getHeight() / 2f);
        assertEquals(steps[1], snackbar(activity));
        tap(dsv, dsv.getWidth() / 2f, dsv.getHeight() / 2f);
        assertEquals(steps[2], snackbar(activity));

        // The snackbar's action ends the tutorial and stores the Finished state.
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        AppFixture.idle();
        assertEquals(Constants.DrawingHelpState.Finished.ordinal(), PreferenceManager
                .getDefaultSharedPreferences(activity).getInt("drawing_help_state", 0));
    }
}
