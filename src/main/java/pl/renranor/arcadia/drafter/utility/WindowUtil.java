package pl.renranor.arcadia.drafter.utility;

import android.content.Context;
import android.util.TypedValue;

/** Static utility class for dealing with window dimensions. */
public class WindowUtil {

    /**
     * The action bar height of the context's theme in pixels; 0 when the theme has none.
     */
    public static int getActionBarHeight(Context context) {
        TypedValue typedValue = new TypedValue();

        if (!context.getTheme().resolveAttribute(androidx.appcompat.R.attr.actionBarSize, typedValue, true))
            return 0;

        return TypedValue.complexToDimensionPixelSize(typedValue.data, context.getResources().getDisplayMetrics());
    }

    private WindowUtil() {
    }
}
