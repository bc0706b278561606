/*
 * Pages through a fixed array of drawable resource ids, one image page each. Each page's view is
 * also its key object, which is why isViewFromObject compares by identity. It is added to the
 * container when created and removed when destroyed.
 */
package pl.renranor.arcadia.drafter.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import pl.renranor.arcadia.drafter.R;

import timber.log.Timber;

/**
 * Adapter for the image slider.
 */
public class SliderAdapter extends PagerAdapter {
    private int[] drawables;
    private LayoutInflater inflater;

    public SliderAdapter(LayoutInflater inflater, int[] drawables) {
        this.inflater = inflater;
        this.drawables = drawables;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @Override
    public int getCount() {
        return drawables.length;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // An out-of-range position gets an inflated view with no image set, and it is not added to
        // the container.
        if (position < 0 || position >= drawables.length) {
            Timber.e("Bad position requested from the adapter: %d", position);
            return inflater.inflate(R.layout.image_item, container, false);
        }

        View view = inflater.inflate(R.layout.image_item, container, false);
        ImageView iv = view.findViewById(R.id.help_item_iv);
        iv.setImageResource(drawables[position]);
        // The adapter itself must add the page to the container.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The object is the view returned by instantiateItem.
        container.removeView((View) object);
    }
}
