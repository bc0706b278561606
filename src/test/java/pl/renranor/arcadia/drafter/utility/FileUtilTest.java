/*
 * Checks under Robolectric that the Projects folder resolves to ArCADia/Drafter/Projects inside
 * the app's files directory, that text written there reads back with its line break removed, and
 * that the extension comes back with its leading dot.
 */
package pl.renranor.arcadia.drafter.utility;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import pl.renranor.arcadia.drafter.global.Constants;

@RunWith(RobolectricTestRunner.class)
public class FileUtilTest {

    @Test
    public void projectsLiveUnderTheRootPathOfTheResourcesAndReadBackWithoutLineBreaks() {
        Context context = RuntimeEnvironment.getApplication();

        File dir = FileUtil.getAppDirectory(Constants.AppDirectory.Projects, context, false);
        assertEquals(new File(context.getFilesDir(), "ArCADia/Drafter/Projects"), dir);

        File file = new File(dir, "p.proj");
        FileUtil.writeToFile(file, "{\"a\":\n1}", true);
        assertEquals("{\"a\":1}", FileUtil.readFile(file));
        assertEquals(".proj", FileUtil.getFileExtension(file));
    }
}
