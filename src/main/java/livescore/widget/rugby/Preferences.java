/*
 * Shows the preference screen built from the preferences XML and keeps the home-screen widgets in
 * step with it. While the activity is resumed, it listens for preference changes. Any change
 * refreshes every widget, and a real change of the sort order also makes the score service re-sort
 * its matches. The sort value read in onCreate is the baseline that later changes are compared
 * against.
 */
package livescore.widget.rugby;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import livescore.widget.rugby.dataimport.ScoreService;
import livescore.widget.rugby.helper.ResourceHelper;
import livescore.widget.rugby.helper.UIHelper;
import livescore.widget.rugby.helper.WidgetHelper;

public class Preferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Last known pref_widget_sort value as an integer, so re-sorting runs only when the stored
     * value actually differs.
     */
    private int mIntSortCurrentValue;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        UIHelper.setRotation(this);

        // Remember the current sort order to detect later changes
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ResourceHelper.getAppContext());
        // The preference is stored as a string, so it is parsed, and a missing key counts as 0; a
        // non-numeric value would throw NumberFormatException.
        mIntSortCurrentValue = Integer.parseInt(sharedPrefs.getString("pref_widget_sort", "0"));
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Widgets are also refreshed whenever the activity saves its state, for example when it
        // goes to the background.
        super.onSaveInstanceState(savedInstanceState);
        // Update all Widgets so they respond to the new choices:
        WidgetHelper.UpdateWidgets();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Set up a listener whenever a key changes
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Unregister the listener
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    @SuppressLint("Override")
    public boolean isValidFragment(String fragmentName) {
        // Only this class's own name is accepted as a fragment; any other fragment name is
        // refused.
        return Preferences.class.getName().equals(fragmentName);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("pref_widget_sort")) {
            // Get default preference manager
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ResourceHelper.getAppContext());
            // Example: with a baseline of 0, picking 1 gives 1 != 0, so the baseline becomes 1 and
            // matches are re-sorted, while picking 1 again re-sorts nothing.
            if (Integer.parseInt(sharedPrefs.getString("pref_widget_sort", "0")) != mIntSortCurrentValue) {
                mIntSortCurrentValue = Integer.parseInt(sharedPrefs.getString("pref_widget_sort", "0"));
                ScoreService.getScoreService().ForceSortMatches();
            }
        }

        // Update all Widgets so they respond to the new choices:
        WidgetHelper.UpdateWidgets();
    }

}
