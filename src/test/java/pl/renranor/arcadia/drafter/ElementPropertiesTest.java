/*
 * Robolectric tests of the element properties dialog. The first test draws and selects a wall,
 * picks a default type, saves a renamed type, starts the camera for a type picture and, on close,
 * checks what the dialog wrote back to the wall. The second test opens the door dialog from the
 * type database and saves, overwrites and removes a type, confirming each overwrite and removal in
 * an alert.
 */
package pl.renranor.arcadia.drafter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static pl.renranor.arcadia.drafter.AppFixture.click;
import static pl.renranor.arcadia.drafter.AppFixture.dialogButton;
import static pl.renranor.arcadia.drafter.AppFixture.dialogView;
import static pl.renranor.arcadia.drafter.AppFixture.doubleTap;
import static pl.renranor.arcadia.drafter.AppFixture.nav;
import static pl.renranor.arcadia.drafter.AppFixture.room;
import static pl.renranor.arcadia.drafter.AppFixture.surface;
import static pl.renranor.arcadia.drafter.AppFixture.tap;
import static pl.renranor.arcadia.drafter.AppFixture.typeMeasurement;

import android.content.DialogInterface;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import pl.renranor.arcadia.drafter.global.Constants;
import pl.renranor.arcadia.drafter.global.ElementTypeCache;
import pl.renranor.arcadia.drafter.model.ElementProperties;
import pl.renranor.arcadia.drafter.model.Wall;
import pl.renranor.arcadia.drafter.surface.DrawerSurface.DrawerSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class ElementPropertiesTest {
    /**
     * The fragment tag the properties dialog is shown under, in both tests.
     */
    private static final String TAG = "element_properties_fragment_tag";

    /**
     * Sets a field of the dialog without idling; only press runs the looper.
     */
    private static void set(View dialog, int id, String text) {
        ((TextView) dialog.findViewById(id)).setText(text);
    }

    private static void press(View dialog, int id) {
        dialog.findViewById(id).performClick();
        AppFixture.idle();
    }

    /**
     * The tap sequence draws a wall between points 120 px apart and ends with a tap on its middle;
     * the assertions below rely on that wall being selected when the properties button is pressed.
     */
    @Test
    public void propertiesOfTheSelectedWallAreSavedAsATypeAndWrittenBackOnClose() {
        MainActivity activity = AppFixture.start();
        DrawerSurfaceView dsv = surface(activity);
        AppFixture.waitFor(() -> dsv.getWidth() > 0);
        float cx = dsv.getWidth() / 2f, cy = dsv.getHeight() / 2f;
        tap(dsv, cx - 60, cy);
        tap(dsv, cx + 60, cy);
        doubleTap(dsv, cx + 60, cy);
        tap(dsv, cx, cy);
        click(activity, R.id.draw_element_properties_btn);

        View dialog = dialogView(activity, TAG);
        // the default types that a fresh install loads are listed; a picked one fills the fields
        ListAdapter types = ((AutoCompleteTextView) dialog.findViewById(R.id.type_ctv)).getAdapter();
        assertEquals("Brick 25 cm", types.getItem(0));
        assertEquals("Plasterboard 10 cm", types.getItem(1));
        // The dropdown lists the types; setting the text to an existing type name fills the
        // fields, e.g. Brick 25 cm gives 0.25 in property1.
        press(dialog, R.id.type_dropdown_btn);
        set(dialog, R.id.type_ctv, "Brick 25 cm");
        assertEquals("0.25", ((TextView) dialog.findViewById(R.id.property1_et)).getText().toString());

        set(dialog, R.id.type_ctv, "Brick 24");
        set(dialog, R.id.description_et, "outer wall");
        // Saving under a new name adds a type of the wall kind and shows a toast.
        press(dialog, R.id.save_type_btn);
        assertTrue(ElementTypeCache.getInstance().typeNameExists("Brick 24", Constants.DrawElementType.Wall));
        assertEquals("Type saved: Brick 24", ShadowToast.getTextOfLatestToast());

        // With both permissions granted, the picture button starts the camera intent and not a
        // permission request.
        org.robolectric.Shadows.shadowOf(activity.getApplication()).grantPermissions(
                android.Manifest.permission.CAMERA, android.Manifest.permission.READ_MEDIA_IMAGES);
        press(dialog, R.id.add_type_img_btn);
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, org.robolectric.Shadows.shadowOf(activity)
                .getNextStartedActivityForResult().intent.getAction());

        // Closing writes the fields to the wall: the name and description as typed, and the
        // material and 0.25 m thickness, i.e. 250 mm, taken over from the picked Brick 25 cm type.
        press(dialog, R.id.close_type_btn);
        Wall wall = room().getWalls().get(0);
        assertEquals("Brick 24", wall.getTypeName());
        assertEquals("outer wall", wall.getDescription());
        assertEquals("Brick", wall.getMaterial());
        assertEquals(250, wall.getThicknessMM());
    }

    @Test
    public void typeDatabaseSavesUpdatesAndRemovesTypes() {
        // The door thumbnail in the type database opens the same dialog, under the same tag, for a
        // door type.
        MainActivity activity = AppFixture.start();
        nav(activity, R.id.nav_type_database);
        click(activity, R.id.door_thumbnail_btn);
        View dialog = dialogView(activity, TAG);

        // An empty type name is refused with a toast and nothing is saved.
        press(dialog, R.id.save_type_btn);
        assertEquals(activity.getString(R.string.type_name_empty), ShadowToast.getTextOfLatestToast());

        set(dialog, R.id.type_ctv, "Oak");
        set(dialog, R.id.property_length_et, "0.9");
        press(dialog, R.id.save_type_btn);
        ElementProperties oak = ElementTypeCache.getInstance().getElementPropertiesForTypeName("Oak", Constants.DrawElementType.Door);
        assertEquals(0.9f, oak.length, 0.0001f);

        set(dialog, R.id.property_length_et, "1");
        // Saving over an existing name asks for confirmation; only the positive button overwrites
        // the length from 0.9 to 1.
        press(dialog, R.id.save_type_btn);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        oak = ElementTypeCache.getInstance().getElementPropertiesForTypeName("Oak", Constants.DrawElementType.Door);
        assertEquals(1f, oak.length, 0.0001f);

        // Removal also waits for confirmation in an alert.
        press(dialog, R.id.remove_type_btn);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(ElementTypeCache.getInstance().typeNameExists("Oak", Constants.DrawElementType.Door));
    }
}
