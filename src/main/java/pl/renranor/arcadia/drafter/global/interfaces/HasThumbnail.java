/*
 * Contract for objects carrying a Bitmap thumbnail that can be read and replaced.
 */
package pl.renranor.arcadia.drafter.global.interfaces;

import android.graphics.Bitmap;

public interface HasThumbnail {
    Bitmap getThumbnail();

    void setThumbnail(Bitmap thumbnail);
}
