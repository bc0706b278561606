/*
 * Drives the drawing surface end to end under Robolectric. Each test starts the main activity
 * through AppFixture and waits for the surface to be laid out. It then drives the surface with
 * taps, drags, pinches, button clicks and typed measurements. It checks the room that room()
 * returns, along with the undo list in its dynamic state. Model points become screen points
 * through the current camera state, so taps can aim at a wall wherever the camera shows it. One
 * test renders a frame into a bitmap to check colours and where a label sits.
 */
package pl.renranor.arcadia.drafter.surface.DrawerSurface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static pl.renranor.arcadia.drafter.AppFixture.click;
import static pl.renranor.arcadia.drafter.AppFixture.doubleTap;
import static pl.renranor.arcadia.drafter.AppFixture.drag;
import static pl.renranor.arcadia.drafter.AppFixture.menu;
import static pl.renranor.arcadia.drafter.AppFixture.room;
import static pl.renranor.arcadia.drafter.AppFixture.surface;
import static pl.renranor.arcadia.drafter.AppFixture.tap;
import static pl.renranor.arcadia.drafter.AppFixture.typeMeasurement;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import androidx.core.content.ContextCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import pl.renranor.arcadia.drafter.AppFixture;
import pl.renranor.arcadia.drafter.MainActivity;
import pl.renranor.arcadia.drafter.R;
import pl.renranor.arcadia.drafter.model.Door;
import pl.renranor.arcadia.drafter.model.Wall;
import pl.renranor.arcadia.drafter.surface.GeometryTools;
import pl.renranor.arcadia.drafter.surface.Point2F;
import pl.renranor.arcadia.drafter.surface.Point2I;

@RunWith(RobolectricTestRunner.class)
public class DrawerSurfaceViewTest {
    private MainActivity activity;
    private DrawerSurfaceView dsv;
    /**
     * Centre of the laid-out surface in pixels, set once per test after the width is known.
     */
    private float cx, cy;

    @Before
    public void startApp() {
        activity = AppFixture.start();
        dsv = surface(activity);
        // Before layout the width is 0, so reading the size earlier would aim every tap at the
        // corner.
        AppFixture.waitFor(() -> dsv.getWidth() > 0);
        cx = dsv.getWidth() / 2f;
        cy = dsv.getHeight() / 2f;
    }

    /**
     * Uses the camera as it is now, so positions taken before a pan or zoom must be computed
     * again.
     */
    private Point2F screen(Point2I abs) {
        return GeometryTools.abstractPointToScreenPoint(abs, room().getDynamicState().cameraState);
    }

    /** A wall of the given metres to the right from the centre, typed with the compass rose. */
    private Wall typedWall(String metres) {
        tap(dsv, cx, cy);
        click(activity, R.id.compass_arrow_right);
        typeMeasurement(activity, metres);
        // Returns the first wall, so it expects the room to have no walls before it is called.
        doubleTap(dsv, cx, cy);
        return room().getWalls().get(0);
    }

    private void undo(int times) {
        // Each pass presses the undo menu item once.
        for (int i = 0; i < times; i++)
            menu(activity, R.id.undo_icon);
    }

    @Test
    public void tapsChainWallsUntilDoubleTapAndUndoRemovesThem() {
        tap(dsv, cx - 100, cy);
        tap(dsv, cx, cy);
        tap(dsv, cx, cy + 100);
        // Three taps give two walls joined at the middle point; the double tap on the last point
        // ends the chain.
        doubleTap(dsv, cx, cy + 100);

        assertEquals(2, room().getWalls().size());
        Wall first = room().getWalls().get(0);
        assertEquals(first.getNode2Pos(), room().getWalls().get(1).getNode1Pos());
        // Going right from cx - 100 to cx reads as 90 degrees, and going down by 100 px reads as
        // 180.
        assertEquals(90f, first.calcNodeAngle(), 0.01f);
        assertEquals(180f, room().getWalls().get(1).calcNodeAngle(), 0.01f);

        // Three undo presses must empty both the walls and the action list.
        undo(3);
        assertTrue(room().getWalls().isEmpty());
        assertTrue(room().getDynamicState().actions.isEmpty());
    }

    @Test
    public void typedLengthAndAngleRelativeToTheLastWall() {
        tap(dsv, cx, cy);
        click(activity, R.id.compass_arrow_right);
        typeMeasurement(activity, "2.5");
        // With the relative switch on, the next arrow counts from the last wall's direction: right
        // of a rightward wall is 180, the same as the downward wall above.
        click(activity, R.id.compass_relative_switch);
        click(activity, R.id.compass_arrow_right);
        typeMeasurement(activity, "1");

        assertEquals(2, room().getWalls().size());
        Wall first = room().getWalls().get(0), second = room().getWalls().get(1);
        // 2.5 typed gives 2500 mm, so typed lengths are in metres.
        assertEquals(2500f, first.getDisplayedLengthMM(), 0.01f);
        assertEquals(90f, first.calcNodeAngle(), 0.01f);
        assertEquals(1000f, second.getDisplayedLengthMM(), 0.01f);
        assertEquals(180f, second.calcNodeAngle(), 0.01f);

        // One undo removes only the second wall.
        undo(1);
        assertEquals(1, room().getWalls().size());
    }

    @Test
    public void doorSnapsIntoTheWallAndGoesWithItAndBackOnUndo() {
        Wall wall = typedWall("1");
        Point2F a = screen(wall.getNode1Pos()), b = screen(wall.getNode2Pos());
        click(activity, R.id.fab_main);
        click(activity, R.id.fab_door);
        // Door ends at 25% and 60% along the wall, 6 px below and above its line; the assertions
        // expect both ends pulled onto the line within 5 units.
        tap(dsv, a.x + (b.x - a.x) * 0.25f, a.y + 6);
        tap(dsv, a.x + (b.x - a.x) * 0.6f, a.y - 6);

        assertEquals(1, room().getDoors().size());
        Door door = room().getDoors().get(0);
        // Parent index 0 is the only wall.
        assertEquals(0, door.getParentIndex());
        assertEquals(wall.getNode1Pos().y, door.getNode1Pos().y, 5);
        assertEquals(wall.getNode1Pos().y, door.getNode2Pos().y, 5);

        // select the wall and remove it: its door goes too
        click(activity, R.id.fab_main);
        click(activity, R.id.fab_wall);
        // At 90% along, the tap is clear of the door, which ends at 60%, so it selects the wall.
        tap(dsv, a.x + (b.x - a.x) * 0.9f, a.y);
        click(activity, R.id.remove_draw_element_btn);
        assertTrue(room().getWalls().isEmpty());
        assertTrue(room().getDoors().isEmpty());

        // One undo brings the wall back together with its door; two more presses must leave no
        // door.
        undo(1);
        assertEquals(1, room().getWalls().size());
        assertEquals(1, room().getDoors().size());
        undo(2);
        assertTrue(room().getDoors().isEmpty());
    }

    @Test
    public void selectedWallTakesLengthFlipAndNodeDragEachUndone() {
        Wall wall = typedWall("2");
        // Copies are taken because the wall's own points change as it is edited, and the test
        // later compares against them.
        Point2I start = new Point2I(wall.getNode1Pos()), end = new Point2I(wall.getNode2Pos());
        Point2F a = screen(start), b = screen(end);

        // A tap on the wall's middle selects it, and the typed value then sets its length.
        tap(dsv, (a.x + b.x) / 2, a.y);
        typeMeasurement(activity, "3");
        assertEquals(3000f, wall.getDisplayedLengthMM(), 0.01f);

        click(activity, R.id.compass_arrow_left);
        // The left arrow on a rightward wall turns it around, so its second node lands where the
        // first one was.
        assertEquals(start, wall.getNode2Pos());

        Point2F node = screen(wall.getNode1Pos());
        // Drags the first node 60 px up.
        drag(dsv, node.x, node.y, node.x, node.y - 60);
        assertNotEquals(start.y, wall.getNode1Pos().y);
        // The action count is taken after the drag, so the next single undo must remove exactly
        // one action.
        int moves = room().getDynamicState().actions.size();

        undo(1);
        assertEquals(moves - 1, room().getDynamicState().actions.size());
        // Two more presses undo the flip and the length change, restoring both ends and the 2 m
        // length.
        undo(2);
        assertEquals(start, wall.getNode1Pos());
        assertEquals(end, wall.getNode2Pos());
        assertEquals(2000f, wall.getDisplayedLengthMM(), 0.01f);
    }

    @Test
    public void fabMenuPicksTheTypeAndTheCameraPansZoomsAndCentres() {
        click(activity, R.id.fab_main);
        click(activity, R.id.fab_no_type_elem);
        // Two taps 64 px apart and a double tap on the second give one element.
        tap(dsv, cx, cy);
        tap(dsv, cx + 64, cy);
        doubleTap(dsv, cx + 64, cy);
        assertEquals(1, room().getNoTypeElements().size());

        pl.renranor.arcadia.drafter.surface.Grid.CameraState camera = room().getDynamicState().cameraState;
        // Both are saved before any camera move so later values can be compared with them.
        float x = camera.cameraPos.x, defaultCell = camera.curL;
        // A drag 100 px above the element, moving 100 px left, pans the camera and must increase
        // its x.
        drag(dsv, cx, cy - 100, cx - 100, cy - 100);
        assertTrue(camera.cameraPos.x > x);

        // The zoom measure is curL over gridFactor; spreading a pinch from 100 to 150 px must
        // raise it by more than 10%.
        float scale = camera.curL / camera.gridFactor;
        AppFixture.pinch(dsv, cx, cy, 100, 150);
        assertTrue(camera.curL / camera.gridFactor > scale * 1.1f);
        // zooming in as far as it goes ends near twice the default cell
        for (int i = 0; i < 30; i++)
            AppFixture.pinch(dsv, cx, cy, 100, 150);
        assertTrue(camera.curL + " of " + defaultCell, camera.curL > defaultCell * 1.8f);

        // Centring must bring the element's centre within 2 px of the surface centre.
        menu(activity, R.id.center_camera_icon);
        Point2F middle = screen(room().getNoTypeElements().get(0).calcCenter());
        assertEquals(cx, middle.x, 2);
        assertEquals(cy, middle.y, 2);
    }

    @Test
    public void typedMeasurementsOutsideTheLimitsAreRefusedWithTheirMessage() {
        tap(dsv, cx, cy);
        click(activity, R.id.compass_arrow_right);
        // Empty text, a comma decimal, zero, a value below the minimum and one above the maximum
        // are tried in this order, so the snackbar ends on the last message, too large.
        String[] refused = {"", "1,5", "0", "0.0005", "1000.5"};
        for (String text : refused)
            typeMeasurement(activity, text);

        assertTrue(room().getWalls().isEmpty());
        assertEquals(activity.getString(R.string.measurement_too_large), AppFixture.snackbar(activity));
        typeMeasurement(activity, "0.0005");
        assertEquals(activity.getString(R.string.measurement_too_small), AppFixture.snackbar(activity));
        // 1000 is accepted while 1000.5 was refused, so the upper limit lies between them.
        typeMeasurement(activity, "1000");
        assertEquals(1, room().getWalls().size());
    }

    /**
     * Native graphics mode makes Robolectric draw real pixels into the bitmap.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void frameShowsTheWallInItsColour() {
        Wall wall = typedWall("1");
        Point2F a = screen(wall.getNode1Pos()), b = screen(wall.getNode2Pos());

        Bitmap bitmap = Bitmap.createBitmap(dsv.getWidth(), dsv.getHeight(), Bitmap.Config.ARGB_8888);
        // Draws straight into the bitmap, so no on-screen display is needed to read pixels.
        dsv.drawFrame(new Canvas(bitmap));

        // A point 30% along the wall, on its line, must have the wall colour; the corner pixel
        // must be background.
        assertEquals(ContextCompat.getColor(activity, R.color.wall_color),
                bitmap.getPixel((int) (a.x + (b.x - a.x) * 0.3f), (int) a.y));
        assertEquals(ContextCompat.getColor(activity, R.color.background), bitmap.getPixel(1, 1));

        // its length label, the grey text pixels near the wall (the wall's and grid's greys are tinted),
        // is centred on the wall's middle
        int left = bitmap.getWidth(), right = -1;
        // Scans a band 40 px above and below the wall across the full width for neutral greys
        // darker than 0x80 (red, green and blue equal), keeping the leftmost and rightmost.
        for (int y = (int) a.y - 40; y < a.y + 40; y++)
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int pixel = bitmap.getPixel(x, y);
                if (Color.red(pixel) < 0x80 && Color.red(pixel) == Color.green(pixel) && Color.green(pixel) == Color.blue(pixel)) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                }
            }
        // At least one such pixel must be found.
        assertTrue(right > left);
        // The tolerance is a twentieth of the wall's screen length: for a wall 200 px long, the
        // label's centre may be up to 10 px from the middle.
        assertEquals((a.x + b.x) / 2, (left + right) / 2f, (b.x - a.x) / 20);
    }
}
