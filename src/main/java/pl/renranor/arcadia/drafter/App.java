/*
 * Plants a CrashlyticsTree into Timber when the application starts, so later Timber calls reach
 * it.
 */
package pl.renranor.arcadia.drafter;

import android.app.Application;

import pl.renranor.arcadia.drafter.utility.CrashlyticsTree;
import timber.log.Timber;

public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Timber.plant(new CrashlyticsTree());
    }
}
