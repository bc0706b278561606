package pl.renranor.arcadia.drafter.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import pl.renranor.arcadia.drafter.R;
import pl.renranor.arcadia.drafter.global.UserPreferenceCache;

import timber.log.Timber;

/**
 * Shows fragment_preferences and, while resumed, passes every preference change on to
 * UserPreferenceCache.
 */
public class PreferenceViewFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener{

    private SharedPreferences.OnSharedPreferenceChangeListener changeLogger;

    public static PreferenceViewFragment newInstance() {
        return new PreferenceViewFragment();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // If the resource has no "about" key, no click handler is set and nothing else changes.
        Preference aboutPreference = findPreference("about");
        if (aboutPreference != null) {
            aboutPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Timber.i("Clicked on about preference");
                    Context context = getContext();
                    if (context != null) {
                        new AlertDialog.Builder(context)
                                .setMessage(context.getString(R.string.pref_about_libraries))
                                .show();
                    }
                    // Returning true marks the click as handled, so no default preference action
                    // follows.
                    return true;
                }
            });
        }
    }

    /**
     * Preferences that are used with this view fragment.
     * @param savedInstanceState If the fragment is being re-created from
     * a previous saved state, this is the state.
     * @param rootKey If non-null, this preference fragment should be rooted at the
     * PreferenceScreen with this key.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.fragment_preferences);
        if (getContext() != null) {
            // With readAgain false, defaults are written only on the app's first call ever, and
            // only keys with no stored value get them. Later calls return without reading the XML.
            PreferenceManager.setDefaultValues(getContext(), R.xml.fragment_preferences, false);
        }

        // Log every preference change; the field keeps the listener, which SharedPreferences holds
        // only weakly
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(changeLogger = new SharedPreferences.OnSharedPreferenceChangeListener() {
                    @Override
                    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                                          String key) {
                        Timber.d("Preference changed, key = \"%s\"", key);
                    }
                });
    }

    /**
     * When fragment starts to interact with the user, add 'this' as current preference change
     * listener.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Set up a listener whenever a key changes
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * When fragment finishes interaction with the user, remove 'this' as current
     * preference change listener.
     */
    @Override
    public void onPause() {
        // Unregister the listener whenever a key changes
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        // The listener is removed before super.onPause(), so handlePreferenceChange never runs
        // while the fragment is paused. Together with onResume, this keeps one registration per
        // resumed period.
        super.onPause();
    }

    /**
     * Method called when preferences change. The method handles single change
     * and reacts if needed.
     * @param sharedPreferences Shared preferences in which the change happened.
     * @param key               Preference that is currently changed.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // getContext() and getActivity() are passed on. They are non-null only while attached,
        // which holds between onResume and onPause.
        UserPreferenceCache.getInstance().handlePreferenceChange(sharedPreferences, key, getContext(), getActivity());
    }
}
