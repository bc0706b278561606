package pl.renranor.arcadia.drafter.adapters.Grid;

import android.content.Context;

import androidx.core.content.ContextCompat;

import pl.renranor.arcadia.drafter.R;

// Cache the colors for faster drawing since the resource fetch is slow.

class GridColorCache {
    int accent;
    int normal;

    /**
     * Both colors are resolved once per adapter from the given context and stored as color ints.
     */
    GridColorCache(Context context) {
        accent = ContextCompat.getColor(context, R.color.accent);
        normal = ContextCompat.getColor(context, R.color.secondary_text);
    }
}
