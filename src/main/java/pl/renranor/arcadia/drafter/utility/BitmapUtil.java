/*
 * Decodes an image file at a reduced size in two passes: the first reads only its dimensions, the
 * second decodes the pixels.
 */
package pl.renranor.arcadia.drafter.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

public class BitmapUtil {
    public static Bitmap shrinkBitmap(Uri file, int height, int width) {
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        // First pass only reads the image dimensions
        bitmapOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), bitmapOptions);

        int bitmapWidth = bitmapOptions.outWidth;
        int bitmapHeight = bitmapOptions.outHeight;

        // The smaller ratio keeps both sides at least the requested size. For example, a 4000x3000
        // image with width 1000 and height 500 gives min(6, 4) = 4, so it decodes to 1000x750. A
        // zero width or height throws ArithmeticException.
        int sampleSize = Math.min(bitmapHeight / height, bitmapWidth / width);
        bitmapOptions.inJustDecodeBounds = false;
        bitmapOptions.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(file.getPath(), bitmapOptions);
    }

    private BitmapUtil() {
    }
}
