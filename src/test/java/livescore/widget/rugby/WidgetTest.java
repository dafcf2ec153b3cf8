/*
 * Robolectric tests of the home-screen widgets in all six sizes: placing one, paging through
 * matches, layouts chosen by screen height, messages when there is nothing to show, tapping a
 * match, the update and open-app buttons, and the settings that restyle it. A widget is placed by
 * binding an ID with the shadow AppWidgetManager and broadcasting APPWIDGET_UPDATE. What it shows
 * is read from HomeScreen.mShown, the views last pushed for each component, applied into a new
 * FrameLayout. Matches come from a scores page that importMatches puts into AppTest's mPages and
 * imports, so data is seeded before placing; each broadcast or click is followed by await(() ->
 * true) before the views are read.
 */
package livescore.widget.rugby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import livescore.widget.rugby.dataimport.ScoreService;
import livescore.widget.rugby.helper.MatchHelper;
import livescore.widget.rugby.helper.ResourceHelper;
import livescore.widget.rugby.helper.WidgetHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class WidgetTest extends AppTest {

    /**
     * The array order also sets each size's widget ID in place(): index + 1, so Widget gets 1 and
     * WidgetTablet4x4 gets 6. Placing the same size again binds the same ID. The generic array
     * creation needs the unchecked suppression.
     */
    @SuppressWarnings("unchecked")
    private static final Class<? extends WidgetTemplate>[] SIZES = new Class[] {Widget.class, Widget4x1.class,
            Widget4x2.class, Widget4x3.class, WidgetTablet4x3.class, WidgetTablet4x4.class};

    /** Places the widget on the home screen and sends it the update broadcast, as a launcher does. */
    private static void place(Class<? extends WidgetTemplate> provider) {
        AppWidgetManager manager = AppWidgetManager.getInstance(ResourceHelper.getAppContext());
        ComponentName component = new ComponentName(ResourceHelper.getAppContext(), provider);
        shadowOf(manager).bindAppWidgetId(java.util.Arrays.asList(SIZES).indexOf(provider) + 1, component);
        // The update carries every ID now bound to this component, as a launcher's broadcast
        // would.
        ResourceHelper.getAppContext().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(component).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, manager.getAppWidgetIds(component)));
        await(() -> true);
    }

    /** What the widget shows: the views that it last pushed, applied. */
    private static View shown(Class<? extends WidgetTemplate> provider) {
        // The views are applied into a new copy each call, so a copy taken before a click is not
        // updated; callers call shown() again. If nothing was pushed for the component, get
        // returns null and this fails.
        return HomeScreen.mShown.get(new ComponentName(ResourceHelper.getAppContext(), provider))
                .apply(ResourceHelper.getAppContext(), new FrameLayout(ResourceHelper.getAppContext()));
    }

    private static void click(Class<? extends WidgetTemplate> provider, int id) {
        // Clicking a view in the applied copy runs the click handler the pushed views set on it.
        shown(provider).findViewById(id).performClick();
        await(() -> true);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The rows of the widget: the away team of each match, "-" for an empty row, else the text. */
    private static String rows(View widget) {
        ViewGroup container = (ViewGroup) widget.findViewById(R.id.widget_container);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < container.getChildCount(); i++) {
            View row = container.getChildAt(i);
            rows.add(row.getId() == R.id.widgetmatch ? text(row, R.id.AwayTeam)
                    : ((TextView) row).getText().length() == 0 ? "-" : ((TextView) row).getText().toString());
        }
        return String.join(",", rows);
    }

    /**
     * The leading comma lets the result follow the real rows directly: emptyRows(0) is "" and
     * emptyRows(2) is ",-,-".
     */
    private static String emptyRows(int count) {
        return count == 0 ? "" : "," + String.join(",", java.util.Collections.nCopies(count, "-"));
    }

    /** Ireland at home to each of the given away teams, all followed through Ireland. */
    private void importMatches(String... awayTeams) throws Exception {
        follow("2003");
        List<String> matches = new ArrayList<String>();
        for (int i = 0; i < awayTeams.length; i++) {
            matches.add(match("2nd Half", "2003:Ireland", "5", (2100 + i) + ":" + awayTeams[i], "0",
                    period("5 - 0", event("try", "Lowe", "localteam", "12"))));
        }
        mPages.put("/scores.xml", scores(tournament("Rugby Union", matches.toArray(new String[0]))));
        serveFeed();
        startService();
        importScores();
    }

    @Test
    public void everySizeShowsTheHeadlineAPageOfMatchesAndEmptyRows() throws Exception {
        importMatches("A", "B", "C");
        for (Class<? extends WidgetTemplate> size : SIZES) {
            place(size);
            View widget = shown(size);
            // The page size comes from the size's own getMatchesOnScreen. A two-row page shows
            // only "A,B"; a seven-row page shows "A,B,C,-,-,-,-".
            int page = size.getDeclaredConstructor().newInstance().getMatchesOnScreen();
            assertEquals(size + " rows", page == 2 ? "A,B" : "A,B,C" + emptyRows(page - 3), rows(widget));
            View row = ((ViewGroup) widget.findViewById(R.id.widget_container)).getChildAt(0);
            // The status column shortens "2nd Half" to "2nd".
            assertEquals("2nd Ireland 5 - 0 A", text(row, R.id.Status) + " " + text(row, R.id.HomeTeam) + " "
                    + text(row, R.id.Score) + " " + text(row, R.id.AwayTeam));
            CharSequence headline = ((TextView) widget.findViewById(R.id.headline)).getText();
            assertEquals("Rugby Live Score", headline.toString());
            // The headline carries exactly one UnderlineSpan over its text.
            assertEquals(1, ((Spanned) headline).getSpans(0, headline.length(), UnderlineSpan.class).length);
            assertEquals(ResourceHelper.DEFAULT_WIDGET_FONTCOLOR, ((TextView) row.findViewById(R.id.HomeTeam)).getCurrentTextColor());
            // 0xB2 is 178 of 255, about 70% alpha on black, matching the widget_black_70 default
            // checked in the last test.
            assertEquals(0xB2000000, ((ColorDrawable) widget.findViewById(R.id.widget_layout).getBackground()).getColor());
            // The first page hides the previous button.
            assertEquals(View.INVISIBLE, widget.findViewById(R.id.previous).getVisibility());
        }
    }

    @Test
    public void previousAndNextPageThroughTheMatchesAndNextWrapsAfterTheLastPage() throws Exception {
        // Five matches on Widget4x1's two-row pages give the pages "A,B", "C,D" and "E,-".
        importMatches("A", "B", "C", "D", "E");
        place(Widget4x1.class);
        assertEquals(View.VISIBLE, shown(Widget4x1.class).findViewById(R.id.next).getVisibility());
        // Previous on the first page stays on the first page.
        click(Widget4x1.class, R.id.previous);
        assertEquals("A,B", rows(shown(Widget4x1.class)));
        click(Widget4x1.class, R.id.next);
        assertEquals("C,D", rows(shown(Widget4x1.class)));
        assertEquals(View.VISIBLE, shown(Widget4x1.class).findViewById(R.id.previous).getVisibility());
        assertEquals(View.VISIBLE, shown(Widget4x1.class).findViewById(R.id.next).getVisibility());
        click(Widget4x1.class, R.id.next);
        assertEquals("E,-", rows(shown(Widget4x1.class)));
        // Next is hidden on the last page, yet a click on it in an applied copy still runs and
        // wraps to "A,B", as the two clicks below show.
        assertEquals(View.INVISIBLE, shown(Widget4x1.class).findViewById(R.id.next).getVisibility());
        click(Widget4x1.class, R.id.previous);
        assertEquals("C,D", rows(shown(Widget4x1.class)));
        click(Widget4x1.class, R.id.next);
        click(Widget4x1.class, R.id.next);
        assertEquals("A,B", rows(shown(Widget4x1.class)));

        // A shorter list brings a page past its end back to the first.
        click(Widget4x1.class, R.id.next);
        click(Widget4x1.class, R.id.next);
        // Two clicks have moved to the third page. Removing C, D and E leaves only one page, and
        // redrawing through WidgetHelper's registry, keyed by the class's toString, falls back to
        // the first page.
        MatchHelper.Matches().subList(2, 5).clear();
        WidgetHelper.getWidgets().get(Widget4x1.class.toString()).SetWidgetLayout();
        assertEquals("A,B", rows(shown(Widget4x1.class)));
    }

    @Test
    public void theFourByFourAndFourByThreeLayoutsFollowTheScreenHeight() throws Exception {
        importMatches("A");
        // The heights map by index to the layouts and row counts for Widget and Widget4x3; e.g.
        // h300dp gives widget4x4_320 with 13 rows and widget4x3_320 with 10 rows.
        String[] heights = {"h300dp", "h470dp", "h800dp"};
        int[][] layouts = {{R.layout.widget4x4_320, R.layout.widget4x4_480, R.layout.widget4x4},
                {R.layout.widget4x3_320, R.layout.widget4x3_480, R.layout.widget4x3}};
        int[][] counts = {{13, 18, 20}, {10, 12, 14}};
        for (int h = 0; h < heights.length; h++) {
            RuntimeEnvironment.setQualifiers(heights[h]);
            set(WidgetHelper.class, "mMetricsHeightPixels", 0);
            for (int size = 0; size < 2; size++) {
                Class<? extends WidgetTemplate> provider = size == 0 ? Widget.class : Widget4x3.class;
                place(provider);
                assertEquals(layouts[size][h], HomeScreen.mShown.get(new ComponentName(ResourceHelper.getAppContext(), provider)).getLayoutId());
                // One match plus count - 1 empty rows; e.g. 13 gives "A" followed by twelve "-".
                assertEquals("A" + emptyRows(counts[size][h] - 1), rows(shown(provider)));
            }
        }
    }

    @Test
    public void withoutMatchesTheWidgetSaysWhy() throws Exception {
        // Each message appears at a different stage: no team followed; followed but nothing
        // imported yet once the service has run; and an imported page with no tournaments.
        place(Widget4x2.class);
        assertEquals("No teams selected. Open the app to select teams.", rows(shown(Widget4x2.class)));
        follow("2003");
        serveFeed();
        startService();
        await(() -> ScoreService.getScoreService().getLastThreadRunDate() != null);
        // The click on next makes the widget redraw, so it picks up the service state.
        click(Widget4x2.class, R.id.next);
        assertEquals("Connecting to the match schedule. Check your internet connection.", rows(shown(Widget4x2.class)));
        mPages.put("/scores.xml", scores());
        importScores();
        assertEquals("No matches", rows(shown(Widget4x2.class)));
    }

    @Test
    public void tappingAMatchToastsItsEventsAndRedrawsAStaleScore() throws Exception {
        importMatches("Wales");
        place(WidgetTablet4x3.class);
        View row = ((ViewGroup) shown(WidgetTablet4x3.class).findViewById(R.id.widget_container)).getChildAt(0);
        row.performClick();
        await(() -> true);
        // The toast lists the match line, a blank line, then each event as minute, running score,
        // player and event type.
        assertEquals("Ireland 5 - 0 Wales\n\n12'  5 - 0  Lowe (try)\n", ShadowToast.getTextOfLatestToast());
        Toast toast = ShadowToast.getLatestToast();
        // Only the horizontal bits of the first text view's gravity are compared, and they must be
        // LEFT.
        assertEquals(Gravity.LEFT, ((TextView) ((LinearLayout) toast.getView()).getChildAt(0)).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);

        // Only the in-memory match changes. Tapping the row is enough for the widget to show the
        // new score without an import.
        MatchHelper.GetMatch("2003|2100").setHomeScore("8");
        row.performClick();
        await(() -> true);
        assertEquals("8 - 0", text(shown(WidgetTablet4x3.class), R.id.Score));
    }

    @Test
    public void updateForcesTheImportAndOpenAppOpensTheScoreBoard() throws Exception {
        importMatches("Wales");
        place(WidgetTablet4x4.class);
        // The feed now reports 7 - 0. The update button must import it, and the wait ends once the
        // stored match has that score.
        mPages.put("/scores.xml", scores(tournament("Rugby Union", match("2nd Half", "2003:Ireland", "7", "2100:Wales", "0"))));
        click(WidgetTablet4x4.class, R.id.update);
        await(() -> "7 - 0".equals(MatchHelper.GetMatch("2003|2100").getScore()));

        click(WidgetTablet4x4.class, R.id.open_app);
        // Open-app starts ScoreBoard from the application context, so the started intent is read
        // from the application's shadow.
        Intent started = shadowOf((Application) ResourceHelper.getAppContext()).getNextStartedActivity();
        assertEquals(ScoreBoard.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void eachSettingIsStoredAsTheCodeReadsItAndRedrawsTheWidgets() throws Exception {
        importMatches("A", "B");
        place(Widget4x2.class);
        Preferences settings = Robolectric.buildActivity(Preferences.class).setup().get();
        SharedPreferences stored = PreferenceManager.getDefaultSharedPreferences(ResourceHelper.getAppContext());

        ((ListPreference) settings.findPreference("pref_widget_updateinterval")).setValue("5");
        // The interval is stored as the string "5" and must parse as an int.
        assertEquals(5, Integer.parseInt(stored.getString("pref_widget_updateinterval", "")));
        ((ListPreference) settings.findPreference("pref_widget_backgroundcolor")).setValue("Blue");
        ((ListPreference) settings.findPreference("pref_widget_backgroundopacity")).setValue("50");
        ((CheckBoxPreference) settings.findPreference("pref_widget_hideheadline")).setChecked(true);
        ((ListPreference) settings.findPreference("pref_widget_fontcolor")).setValue("Red");
        // The color is chosen by its name "Red" but stored as the int Color.RED.
        assertEquals(Color.RED, stored.getInt("pref_widget_fontcolor", 0));
        await(() -> true);
        View widget = shown(Widget4x2.class);
        // Blue at 50% gives 0x800000FF, where alpha 0x80 is 128 of 255. The hidden headline leaves
        // empty text, and the font color reaches the score.
        assertEquals(0x800000FF, ((ColorDrawable) widget.findViewById(R.id.widget_layout).getBackground()).getColor());
        assertEquals("", text(widget, R.id.headline));
        assertEquals(Color.RED, ((TextView) widget.findViewById(R.id.Score)).getCurrentTextColor());

        // A new sort order resorts the matches: B, imported last, starts first.
        MatchHelper.Matches().get(1).setStartTimeOrdernum(new java.util.Date(0));
        ((ListPreference) settings.findPreference("pref_widget_sort")).setValue("1");
        await(() -> true);
        assertEquals("B,A" + emptyRows(5), rows(shown(Widget4x2.class)));

        Preferences reopened = Robolectric.buildActivity(Preferences.class).setup().get();
        // A new Preferences screen shows the stored int as its name again.
        assertEquals("Red", ((ListPreference) reopened.findPreference("pref_widget_fontcolor")).getValue());
    }

    @Test
    public void everyBackgroundChoiceNamesADrawableAndTheOldTransparentSettingMovesOnce() {
        SharedPreferences stored = PreferenceManager.getDefaultSharedPreferences(ResourceHelper.getAppContext());
        String[] colors = ResourceHelper.getAppContext().getResources().getStringArray(R.array.BackgroundColorValues);
        String[] opacities = ResourceHelper.getAppContext().getResources().getStringArray(R.array.BackgroundOpacityValues);
        // Every color and opacity pair offered in the resource arrays must resolve to a non-zero
        // drawable ID.
        for (String color : colors) {
            for (String opacity : opacities) {
                stored.edit().putString("pref_widget_backgroundcolor", color).putString("pref_widget_backgroundopacity", opacity).commit();
                assertNotEquals(color + opacity, 0, WidgetHelper.getBackgroundResource());
            }
        }
        stored.edit().clear().commit();
        // With nothing stored, the background is black at 70%.
        assertEquals(R.drawable.widget_black_70, WidgetHelper.getBackgroundResource());

        // The old transparent flag with opacity 40 picks the transparent drawable once and is then
        // stored as false, not removed. A later color choice of Red is therefore honoured as
        // red_40.
        stored.edit().putBoolean("pref_widget_transparent", true).putString("pref_widget_backgroundopacity", "40").commit();
        assertEquals(R.drawable.widget_transparent_40, WidgetHelper.getBackgroundResource());
        assertFalse(stored.getBoolean("pref_widget_transparent", true));
        stored.edit().putString("pref_widget_backgroundcolor", "Red").commit();
        assertEquals(R.drawable.widget_red_40, WidgetHelper.getBackgroundResource());
        assertTrue(stored.contains("pref_widget_transparent"));
    }
}
