/*
 * Stores the chosen list entry as a colour int instead of its text. persistString parses the entry
 * and saves the int; getPersistedString maps the stored int back to the first entry value with the
 * same colour.
 */
package livescore.widget.rugby;

import android.content.Context;
import android.graphics.Color;
import android.preference.ListPreference;
import android.util.AttributeSet;

import livescore.widget.rugby.helper.ResourceHelper;

/**
 * A list of colour names that stores the chosen colour as an int, which the widgets read with
 * getInt("pref_widget_fontcolor", ...).
 */
public class FontColorPreference extends ListPreference {

    public FontColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean persistString(String value) {
        return persistInt(getColor(value));
    }

    // The entry whose colour is stored, so that the list shows it checked.
    @Override
    protected String getPersistedString(String defaultReturnValue) {
        int color = getPersistedInt(ResourceHelper.DEFAULT_WIDGET_FONTCOLOR);
        for (CharSequence value : getEntryValues()) {
            if (getColor(value.toString()) == color) {
                return value.toString();
            }
        }
        return defaultReturnValue;
    }

    private static int getColor(String value) {
        // Values are colour names in any case, lowercased for Color.parseColor; only the exact
        // "Transparent" maps to Color.TRANSPARENT, which is 0.
        return value.equals("Transparent") ? Color.TRANSPARENT : Color.parseColor(value.toLowerCase());
    }
}
