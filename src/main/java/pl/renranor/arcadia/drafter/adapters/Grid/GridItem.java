package pl.renranor.arcadia.drafter.adapters.Grid;

import android.graphics.Bitmap;

/**
 * One cell of the projects or rooms grid: a thumbnail (null shows the default icon) and a name.
 */
public class GridItem {
    public Bitmap photo;
    public String text;
    boolean isDefaultIconSet;

    public GridItem(Bitmap photo, String text) {
        this.photo = photo;
        this.text = text;
    }
}
