package pl.renranor.arcadia.drafter.global.interfaces;

import android.net.Uri;

/**
 * Defines full resolution photos common behavior shared among other entity types
 */
public interface HasFullSizePhoto {
    /**
     * The full-size photo location is a Uri, and its name is kept separately.
     */
    Uri getFullSizePhotoPath();
    void setFullSizePhotoPath(Uri uri);

    String getFullSizePhotoName();
    void setFullSizePhotoName(String name);
}
