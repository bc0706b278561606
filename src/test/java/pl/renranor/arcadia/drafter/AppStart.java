/*
 * Starts the app as a first launch would find it, prints which fragments, dialogs, toolbar title
 * and navigation items are showing, presses Skip if the help slider is up, then renders the window
 * to a PNG. picture draws the surface's own frame first and the window's views over it, with the
 * window background removed, so that the surface shows through as it does on a device.
 */
package pl.renranor.arcadia.drafter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import pl.renranor.arcadia.drafter.surface.DrawerSurface.DrawerSurfaceView;

/**
 * README's start command, not part of the test run: starts the app in Robolectric from the
 * launcher intent, prints what the screen shows and writes a picture of the window to
 * target/app-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class AppStart {

    /**
     * Prints the screen once at start and again after the help slider is skipped, then waits for
     * the surface to have a width before rendering it.
     */
    @Test
    public void start() throws Exception {
        MainActivity activity = AppFixture.startFresh();
        print(activity);
        if (AppFixture.isShown(activity, "help_fragment")) {
            System.out.println("-- pressing Skip on the help slider");
            AppFixture.click(activity, R.id.back_btn);
            print(activity);
        }
        DrawerSurfaceView dsv = AppFixture.surface(activity);
        // The picture needs a laid-out surface; before layout its width is 0.
        AppFixture.waitFor(() -> dsv.getWidth() > 0);
        picture(activity, dsv, new File("target/app-start.png"));
    }

    /**
     * Sorts visible fragments into the screen and dialogs and skips retained_fragment; the checked
     * navigation item is printed in brackets.
     */
    private static void print(MainActivity activity) {
        StringBuilder screen = new StringBuilder(), dialogs = new StringBuilder();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (!fragment.isAdded() || fragment.isHidden() || "retained_fragment".equals(fragment.getTag()))
                continue;
            // Only a DialogFragment that has a dialog counts as a dialog; one with no dialog is
            // listed with the screen.
            boolean dialog = fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null;
            (dialog ? dialogs : screen).append(fragment.getTag()).append(' ');
        }
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < menu.size(); i++)
            items.append(menu.getItem(i).isChecked() ? "[" + menu.getItem(i).getTitle() + "]" : menu.getItem(i).getTitle()).append(", ");
        System.out.println("Toolbar title: " + AppFixture.title(activity));
        System.out.println("Screen: " + screen.toString().trim());
        System.out.println("Dialog on top: " + (dialogs.length() == 0 ? "none" : dialogs.toString().trim()));
        // Drops the trailing ", " after the last navigation item.
        System.out.println("Navigation menu: " + items.substring(0, items.length() - 2));
    }

    /**
     * The drawing surface's frame where the surface lies, and the window over it as on a device,
     * where the surface shows through the window.
     */
    private static void picture(MainActivity activity, DrawerSurfaceView dsv, File file) throws Exception {
        // A bitmap the size of the window's decor view, with the surface's frame drawn at its
        // position in the window and clipped to its bounds.
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        int[] at = new int[2];
        dsv.getLocationInWindow(at);
        canvas.save();
        canvas.translate(at[0], at[1]);
        canvas.clipRect(0, 0, dsv.getWidth(), dsv.getHeight());
        // The surface draws its frame itself and not through the view hierarchy, so that frame is
        // painted here before the window's views go over it.
        dsv.drawFrame(canvas);
        canvas.restore();
        // Without the window background, the views would paint over the surface's frame.
        window.setBackground(null);
        window.draw(canvas);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the window: " + file.getAbsolutePath());
    }
}
