/*
 * Drives the app under Robolectric through the project grid and the rooms dialog: each test starts
 * MainActivity through AppFixture, clicks or long-clicks grid cells, picks contextual-bar actions,
 * and then checks both the views and the project held by ActiveProjectSingleton. answerCamera
 * stands in for the camera. It writes a blue JPEG to the URI the app passed as EXTRA_OUTPUT and
 * returns RESULT_OK, so assertBlue can confirm that the photo reached a thumbnail. Steps that post
 * work are followed by AppFixture.idle or waitFor before the next lookup, because the grids and
 * fragments change only after the main looper runs.
 */
package pl.renranor.arcadia.drafter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.renranor.arcadia.drafter.AppFixture.actionItem;
import static pl.renranor.arcadia.drafter.AppFixture.click;
import static pl.renranor.arcadia.drafter.AppFixture.dialogButton;
import static pl.renranor.arcadia.drafter.AppFixture.gridItem;
import static pl.renranor.arcadia.drafter.AppFixture.isShown;
import static pl.renranor.arcadia.drafter.AppFixture.nav;
import static pl.renranor.arcadia.drafter.AppFixture.title;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import pl.renranor.arcadia.drafter.global.ActiveProjectSingleton;
import pl.renranor.arcadia.drafter.model.Project;

// Wide enough that the contextual bar shows all its items; native graphics decode the photos
@Config(qualifiers = "w1280dp-h800dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class ProjectsAndRoomsTest {

    // Plays the camera app's part: writes a blue JPEG into the intent's output and returns RESULT_OK
    private static void answerCamera(MainActivity activity) throws IOException {
        // getNextStartedActivityForResult takes the recorded launch off the queue, so this reads
        // the launch the contextual action just made; the assertion proves it was an image-capture
        // request.
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // JPEG at quality 90 can shift pure blue slightly, which is why assertBlue checks ranges
        // and not an exact colour.
        Bitmap picture = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        // The stream is opened on the app's own output URI, so the app later reads this file as if
        // a camera had written it; try-with-resources closes the stream before the result is
        // delivered.
        try (OutputStream out = activity.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The empty Intent is the result data; the app has to find the photo at the output URI,
        // not in this intent.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent());
        AppFixture.idle();
    }

    private static void assertBlue(Bitmap thumbnail) {
        // Only the centre pixel is sampled; a decoded 0xFF0000FE passes, because blue is 254 > 200
        // while red and green are 0 < 60. The hex string becomes the failure message.
        int pixel = thumbnail.getPixel(thumbnail.getWidth() / 2, thumbnail.getHeight() / 2);
        assertTrue(Integer.toHexString(pixel), Color.blue(pixel) > 200 && Color.red(pixel) < 60 && Color.green(pixel) < 60);
    }

    private static int count(MainActivity activity, int gridId) {
        // Counts adapter items rather than laid-out children, so the result reflects the data even
        // before the RecyclerView lays out.
        return ((RecyclerView) activity.findViewById(gridId)).getAdapter().getItemCount();
    }

    @Test
    public void projectsAreAddedOpenedRenamedPhotographedAndRemoved() throws IOException {
        MainActivity activity = AppFixture.start();
        nav(activity, R.id.nav_projects);
        click(activity, R.id.fab_main);
        // The expected 2 is the starting project plus the new one, which sits at index 1.
        assertEquals(2, count(activity, R.id.projects_recview));

        // rename the new project through the contextual bar
        gridItem(activity, R.id.projects_recview, 1).findViewById(R.id.item_thumbnail_iv).performLongClick();
        AppFixture.idle();
        actionItem(activity, R.id.context_item_edit);
        EditText name = gridItem(activity, R.id.projects_recview, 1).findViewById(R.id.item_name_et);
        name.setText("House");
        // IME_ACTION_DONE commits the typed name; the edit action exposed the name field that is
        // looked up here.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);

        // a photo by the camera
        gridItem(activity, R.id.projects_recview, 1).findViewById(R.id.item_thumbnail_iv).performLongClick();
        AppFixture.idle();
        actionItem(activity, R.id.context_item_take_photo);
        answerCamera(activity);
        ImageView cell = gridItem(activity, R.id.projects_recview, 1).findViewById(R.id.item_thumbnail_iv);
        // The cell's image is read back from the file that answerCamera wrote.
        assertBlue(((BitmapDrawable) cell.getDrawable()).getBitmap());

        // open it
        gridItem(activity, R.id.projects_recview, 1).findViewById(R.id.item_thumbnail_iv).performClick();
        AppFixture.idle();
        // A plain click opens the project: the drawing screen shows, and the singleton holds the
        // renamed project, whose full-size photo name begins with the name and an underscore.
        assertTrue(isShown(activity, "drawer_fragment"));
        Project opened = ActiveProjectSingleton.getInstance().getProject();
        assertEquals("House", opened.getName());
        assertTrue(opened.getFullSizePhotoName().startsWith("House_"));

        // remove both: a fresh default project is left
        nav(activity, R.id.nav_projects);
        // The long click on index 0 starts the selection, so the plain click on index 1 adds that
        // item instead of opening it, and remove then acts on both.
        gridItem(activity, R.id.projects_recview, 0).findViewById(R.id.item_thumbnail_iv).performLongClick();
        gridItem(activity, R.id.projects_recview, 1).findViewById(R.id.item_thumbnail_iv).performClick();
        AppFixture.idle();
        actionItem(activity, R.id.context_item_remove);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        // Removal completes asynchronously, hence waitFor; the single project left is a new
        // default project with one room.
        AppFixture.waitFor(() -> count(activity, R.id.projects_recview) == 1);
        assertEquals(1, ActiveProjectSingleton.getInstance().getProject().getRooms().size());
    }

    private static android.view.View roomsView(MainActivity activity) {
        // The rooms fragment is found by tag, so this is called only after that fragment is shown
        // and has a view.
        return activity.getSupportFragmentManager().findFragmentByTag("rooms_fragment").getView();
    }

    private static android.view.View roomItem(MainActivity activity, int position) {
        RecyclerView grid = roomsView(activity).findViewById(R.id.rooms_recview);
        // findViewHolderForAdapterPosition returns only holders that are laid out, so an exact
        // 1000x2000 measure and layout is forced before the lookup.
        grid.measure(android.view.View.MeasureSpec.makeMeasureSpec(1000, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(2000, android.view.View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1000, 2000);
        return grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.item_thumbnail_iv);
    }

    @Test
    public void roomsDialogAddsOpensPhotographsAndRemovesRooms() throws IOException {
        MainActivity activity = AppFixture.start();
        // Clicking the toolbar title opens the rooms screen.
        activity.findViewById(R.id.toolbar_title).performClick();
        AppFixture.idle();
        assertTrue(isShown(activity, "rooms_fragment"));

        roomsView(activity).findViewById(R.id.fab_room_dialog).performClick();
        AppFixture.idle();
        // The dialog's FAB adds a room, taking the active project from one room to two.
        assertEquals(2, ActiveProjectSingleton.getInstance().getProject().getRooms().size());
        roomItem(activity, 1).performClick();
        AppFixture.idle();
        // Clicking a room makes it the current one, and the toolbar title follows it.
        assertEquals("Room 2", title(activity));

        activity.findViewById(R.id.toolbar_title).performClick();
        AppFixture.idle();
        roomItem(activity, 1).performLongClick();
        AppFixture.idle();
        actionItem(activity, R.id.context_item_take_photo);
        answerCamera(activity);
        // The photo is checked on the room's thumbnail bitmap in the model, not through the view.
        assertBlue(ActiveProjectSingleton.getInstance().getProject().getRooms().get(1).getThumbnail());

        roomItem(activity, 1).performLongClick();
        AppFixture.idle();
        actionItem(activity, R.id.context_item_remove);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, ActiveProjectSingleton.getInstance().getProject().getRooms().size());
        // With Room 2 removed, the current room falls back to Room 1.
        assertEquals("Room 1", title(activity));
    }
}
