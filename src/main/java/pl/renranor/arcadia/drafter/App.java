package pl.renranor.arcadia.drafter;

import android.app.Application;

public class App extends Application {

    /**
     * Application-wide setup belongs here; it runs before any activity is created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
