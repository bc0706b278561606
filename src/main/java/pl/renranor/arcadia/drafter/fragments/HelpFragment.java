package pl.renranor.arcadia.drafter.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import butterknife.ButterKnife;

import java.util.Locale;

import pl.renranor.arcadia.drafter.R;
import pl.renranor.arcadia.drafter.adapters.SliderAdapter;
import pl.renranor.arcadia.drafter.global.Constants;
import pl.renranor.arcadia.drafter.global.UserPreferenceCache;
import pl.renranor.arcadia.drafter.utility.StringUtil;

import timber.log.Timber;

/**
 * Help pager with one dot per help image, a back/skip button and a next/finish button. The image
 * set depends on first launch, language and orientation. The host must implement
 * OnFragmentInteractionListener.
 */
public class HelpFragment extends Fragment {

    ViewPager helpVP;
    LinearLayout dotsLayout;
    Button backBtn;
    Button nextBtn;

    /**
     * Its length is the number of help pages. iActiveItem must stay between 0 and dots.length - 1
     * whenever dots is indexed.
     */
    private TextView[] dots;
    private int activeColor;
    private int inactiveColor;

    // Remembers what dot is currently selected as active
    private int iActiveItem = 0;

    private OnFragmentInteractionListener listener;

    // Empty constructor
    public HelpFragment() {

    }

    /**
     * Creates new instance of this fragment.
     */
    public static HelpFragment newInstance(int iActiveDotFromMainActivity) {
        // The start page is stored under "active_item_msg". onCreate reads the same key and
        // onSaveInstanceState rewrites it, so the current page survives recreation.
        HelpFragment fragment = new HelpFragment();
        Bundle args = new Bundle();
        args.putInt(Constants.activeItemMsg, iActiveDotFromMainActivity);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Timber.w("Started CREATE");
        super.onCreate(savedInstanceState);

        // Colors for active and inactive dots
        if (getContext() != null) {
            activeColor = ContextCompat.getColor(getContext(), R.color.accent);
            inactiveColor = ContextCompat.getColor(getContext(), R.color.secondary_text);
        } else {
            Timber.e("Context is null, using fallback colors");
            activeColor = 0x00FF0000; // Accent
            inactiveColor = 0; // Text
        }
        // Initialize dots depending on the number of our screens
        dots = new TextView[getHelpDrawables().length];

        // Get items from savedState if fragment was destroyed and re-created
        if (getArguments() != null && getArguments().containsKey(Constants.activeItemMsg)) {
            // The stored page is used without a range check against dots.length.
            iActiveItem = getArguments().getInt(Constants.activeItemMsg);
            Timber.w("Setting active item from arguments = %d", iActiveItem);
        }
        Timber.i("Help fragment created: dot size = %.2f, dot padding top = %.2f",
                getContext().getResources().getDimension(R.dimen.dot_size),
                getContext().getResources().getDimension(R.dimen.dot_padding_top));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_help, container, false);
        // Bind view
        ButterKnife.bind(this, view);

        // Add needed dots
        addBottomDots();
        // Don't allow the user to turn without dots!
        // That would cause array out of bounds exception
        if (dots.length == 0) {
            nextBtn.setVisibility(View.INVISIBLE);
        }
        // Set the adapter to display images
        SliderAdapter adapter = new SliderAdapter(inflater, getHelpDrawables());
        // The adapter and the dots array each call getHelpDrawables(). Their counts match only
        // while the first-launch flag, locale and orientation stay the same between onCreate and
        // here.
        helpVP.setAdapter(adapter);
        // ViewPager listener
        helpVP.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                Timber.i("Pager selected position = %d", position);
                // The buttons also set iActiveItem before calling setCurrentItem, so this may
                // store the same value again.
                iActiveItem = position;
                // Depending on the position, rename buttons and shape the dots
                setButtonsForPosition(iActiveItem);
                refreshActiveDot();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Set the active screen if it changed (changed for example during screen rotation)
        if (iActiveItem > 0) {
            // The pager already starts at page 0, so only a later page needs to be set.
            helpVP.setCurrentItem(iActiveItem);
        }
        // Set buttons, depends on the active position
        setButtonsForPosition(iActiveItem);
        // Color the dots depending on the position
        refreshActiveDot();

        Timber.i("Created view, active item = %d", iActiveItem);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener fails right at attach, not later when help
        // finishes.
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so a detached fragment no longer references the activity. Button handlers run
        // only while the view is bound.
        listener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // If args are empty
        if (getArguments() == null) {
            Timber.e("Args bundle is null");
            // Re-set them
            setArguments(new Bundle());
        }
        // If still something went wrong
        if (getArguments() != null) {
            // The page goes into the arguments bundle, not outState, because arguments come back
            // with the recreated fragment and onCreate reads them there.
            getArguments().putInt(Constants.activeItemMsg, iActiveItem);
        }
        Timber.w("Refreshed arguments");
    }

    /**
     * Based on if the app is started for the first time, the language of application and the
     * screen orientation, returns all needed drawables with user manual.
     * @return Drawables with help screens.
     */
    private int[] getHelpDrawables() {
        // Portrait is the default when there is no context. Any value other than portrait,
        // including undefined, selects the landscape set.
        int orientation = Configuration.ORIENTATION_PORTRAIT;
        if (getContext() != null) {
            orientation = getContext().getResources().getConfiguration().orientation;
        }
        // The first-launch flag is checked before language. A language other than pl, cs or pt
        // gets the English set. Every Portuguese locale, not only Brazil, gets the BR arrays.
        if (UserPreferenceCache.getInstance().isFirstLaunch()) {
            if (Locale.getDefault().getLanguage().equals(new Locale(Constants.polishLocaleCode).getLanguage())) {
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    Timber.i("Loading screens PL portrait 1st launch");
                    return Constants.helpDrawablesFirstLaunchPlVer;
                } else {
                    Timber.i("Loading screens PL landscape 1st launch");
                    return Constants.helpDrawablesFirstLaunchPlHor;
                }
            } else if (Locale.getDefault().getLanguage().equals(new Locale(Constants.czechLocaleCode).getLanguage())) {
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    Timber.i("Loading screens CS portrait 1st launch");
                    return Constants.helpDrawablesFirstLaunchCSVer;
                } else {
                    Timber.i("Loading screens CS landscape 1st launch");
                    return Constants.helpDrawablesFirstLaunchCSHor;
                }
            } else if (Locale.getDefault().getLanguage().equals(new Locale(Constants.brazilLocaleCode).getLanguage())) {
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    Timber.i("Loading screens BR portrait 1st launch");
                    return Constants.helpDrawablesFirstLaunchBRVer;
                } else {
                    Timber.i("Loading screens BR landscape 1st launch");
                    return Constants.helpDrawablesFirstLaunchBRHor;
                }
            } else {
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    Timber.i("Loading screens EN portrait 1st launch");
                    return Constants.helpDrawablesFirstLaunchEnVer;
                } else {
                    Timber.i("Loading screens EN landscape 1st launch");
                    return Constants.helpDrawablesFirstLaunchEnHor;
                }
            }

        } else {
            if (Locale.getDefault().getLanguage().equals(new Locale(Constants.polishLocaleCode).getLanguage())) {
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    Timber.i("Loading screens PL portrait");
                    return Constants.helpDrawablesPlVer;
                } else {
                    Timber.i("Loading screens PL landscape");
                    return Constants.helpDrawablesPlHor;
                }
            } else if (Locale.getDefault().getLanguage().equals(new Locale(Constants.czechLocaleCode).getLanguage())) {
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    Timber.i("Loading screens CS portrait");
                    return Constants.helpDrawablesCSVer;
                } else {
                    Timber.i("Loading screens CS landscape");
                    return Constants.helpDrawablesCSHor;
                }
            } else if (Locale.getDefault().getLanguage().equals(new Locale(Constants.brazilLocaleCode).getLanguage())) {
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    Timber.i("Loading screens BR portrait");
                    return Constants.helpDrawablesBRVer;
                } else {
                    Timber.i("Loading screens BR landscape");
                    return Constants.helpDrawablesBRHor;
                }
            } else {
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    Timber.i("Loading screens EN portrait");
                    return Constants.helpDrawablesEnVer;
                } else {
                    Timber.i("Loading screens EN landscape");
                    return Constants.helpDrawablesEnHor;
                }
            }
        }
    }

    /**
     * Called when next button pressed. Skip to next page, or finish on the last one.
     */
    @SuppressWarnings("unused")
    void onNextBtnClick() {
        if (dots.length == 0) {
            Timber.e("Next requested but dots are not instantiated!");
        } else {
            // The index is reset to 0 before the listener is told, so a later showing starts on
            // the first page.
            if (iActiveItem == dots.length - 1) {
                // If we are on a last dot, finish the help
                iActiveItem = 0;
                helpVP.setCurrentItem(0);
                listener.onFinishedHelpScrolling();
            } else {
                // If next button is always pressed, our active item could not be up do date. do it manually
                iActiveItem++;
                helpVP.setCurrentItem(iActiveItem);
                // Button labels are updated by onPageSelected, which setCurrentItem fires when the
                // page actually changes.
                refreshActiveDot();
            }
        }

    }

    /**
     * Method called when back button (or skip if it is first page) pressed.
     */
    void onBackBtnClick() {
        // If we would like to skip
        if (iActiveItem == 0) {
            // Skip is checked before the empty-dots check, so the user can always leave help from
            // the first page, even with no pages.
            listener.onFinishedHelpScrolling();
        } else if (dots.length == 0) {
            Timber.e("Back requested but dots are not instantiated!");
        } else {
            // Else we would like to go back
            if (iActiveItem > 0) {
                iActiveItem--;
                helpVP.setCurrentItem(iActiveItem);
                // Color the selected dot
                refreshActiveDot();
            } else {
                Timber.e("Back button should not be clickable when the position is 0");
            }
        }
    }

    /**
     * This method adds dots based on text specified in strings
     */
    private void addBottomDots() {
        // Text of dots with HTML circle
        Spanned dot = StringUtil.htmlToText(getString(R.string.dot_html));
        // Set a dot size from xml
        float dotSize = getResources().getDimension(R.dimen.dot_size);
        Timber.i("Dot size = %f", dotSize);

        // Remove old dots first
        dotsLayout.removeAllViews();
        // Create a dot view for every image and add it to the layout
        for (int i = 0; i < dots.length; i++) {
            // Set view
            dots[i] = new TextView(getContext());
            dots[i].setText(dot);
            dots[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, dotSize);
            // Add them to the layout
            dotsLayout.addView(dots[i]);
        }
    }

    /**
     * Based on active position, rename buttons.
     * @param position Active position to rename buttons.
     */
    private void setButtonsForPosition(int position) {
        // If it is first element
        if (position == 0) {
            backBtn.setText(getString(R.string.navigation_skip));
            backBtn.setContentDescription(getString(R.string.navigation_skip_desc));
        } else {
            backBtn.setText(getString(R.string.navigation_back));
            backBtn.setContentDescription(getString(R.string.navigation_back_desc));
        }
        // if it's last element
        if (position == dots.length - 1) {
            // Change text on next button to FINISH
            nextBtn.setText(getString(R.string.navigation_finish));
            nextBtn.setContentDescription(getString(R.string.navigation_finish_desc));
        } else {
            nextBtn.setText(getString(R.string.navigation_next));
            nextBtn.setContentDescription(getString(R.string.navigation_next_desc));
        }
    }

    /**
     * Goes through all dots and color them depending on the active position. Active dot is colored
     * with accent color, inactive with text color.
     */
    private void refreshActiveDot() {
        Timber.i("Refreshing active dot: %d", iActiveItem);
        for (int i = 0; i < dots.length; i++) {
            // Exactly one dot gets the active color. An iActiveItem outside the range leaves all
            // dots inactive.
            if (i == iActiveItem) {
                dots[i].setTextColor(activeColor);
            } else {
                dots[i].setTextColor(inactiveColor);
            }
        }
    }

    // Interface to handle fragment-activity communication
    public interface OnFragmentInteractionListener {
        void onFinishedHelpScrolling();
    }
}
