/*
 * Tracks the home-screen widget types the user has placed and refreshes them. Each registered
 * WidgetTemplate is stored under its class's toString in mWidgets, and a ComponentName built from
 * its getWidgetClass is stored under the same key in mComponentNameWidgets. UpdateWidgets first
 * registers any of the six known classes that have placed instances but no entry yet. It then
 * posts each entry's SetWidgetLayout to the main thread. The class also keeps per-class page
 * indexes, a shared RemoteViews, a cached screen height and the background drawable lookup.
 */
package livescore.widget.rugby.helper;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.RemoteViews;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import livescore.widget.rugby.Widget;
import livescore.widget.rugby.Widget4x1;
import livescore.widget.rugby.Widget4x2;
import livescore.widget.rugby.Widget4x3;
import livescore.widget.rugby.WidgetTablet4x3;
import livescore.widget.rugby.WidgetTablet4x4;
import livescore.widget.rugby.WidgetTemplate;

public class WidgetHelper {

	private static AppWidgetManager mAppWidgetManager;
	private static final HashMap<String, WidgetTemplate> mWidgets = new HashMap<String, WidgetTemplate>();
	private static final HashMap<String, ComponentName> mComponentNameWidgets = new HashMap<String, ComponentName>();
	private static RemoteViews mUpdateViews;
	private static int mMetricsHeightPixels;
	private static final HashMap<String, Integer> mPageIndexes = new HashMap<String, Integer>();

	public static ComponentName getComponentNameWidget(String s) {
		return mComponentNameWidgets.get(s);
	}

	public static HashMap<String, ComponentName> getComponentNameWidgets() {
		return mComponentNameWidgets;
	}

	/**
	 * A class never set starts at page 0. The default is stored, so later reads and setPageIndex
	 * share one entry.
	 */
	public static int getPageIndex(String widgetClass) {
		if (!mPageIndexes.containsKey(widgetClass))
		{
			setPageIndex(widgetClass, 0);
		}

		return mPageIndexes.get(widgetClass);
	}

	public static void setPageIndex(String widgetClass, int pageIndex) {
		mPageIndexes.put(widgetClass, pageIndex);
	}

	/**
	 * Created once from the application context, then reused.
	 */
	public static AppWidgetManager getAppWidgetManager() {
		if (mAppWidgetManager == null)
		{
			mAppWidgetManager = AppWidgetManager.getInstance(ResourceHelper.getAppContext());
		}

		return mAppWidgetManager;
	}

	public static HashMap<String, WidgetTemplate> getWidgets() {
		return mWidgets;
	}

	/**
	 * A second template of the same class replaces the first in mWidgets, but the ComponentName
	 * from the first registration is kept.
	 */
	public static void addWidget(WidgetTemplate widget) {
		WidgetHelper.mWidgets.put(widget.getClass().toString(), widget);
		addComponentNameWidget(widget);
	}

	public static void addComponentNameWidget(WidgetTemplate widget) {
		// Built only once per key, from getWidgetClass rather than the template's own class.
		if (!WidgetHelper.mComponentNameWidgets.containsKey(widget.getClass().toString()))
		{
			WidgetHelper.mComponentNameWidgets.put(
					widget.getClass().toString(), 
					new ComponentName(ResourceHelper.getAppContext(), 
							widget.getWidgetClass()));
		}
	}

	public static RemoteViews getUpdateViews() {
		return mUpdateViews;
	}

	public static void setUpdateViews(RemoteViews updateViews) {
		mUpdateViews = updateViews;
	}

	public static void UpdateWidgets()
	{
		CheckIfWidgetExists();
		
		for (Iterator<Map.Entry<String, WidgetTemplate>> iter = getWidgets().entrySet().iterator(); iter.hasNext();)
		{
			// entry is final so the Runnable can capture it; each post captures its own entry.
			final Map.Entry<String, WidgetTemplate> entry = iter.next();
			
			// Posting to the main looper lets UpdateWidgets be called from any thread; each layout
			// update runs later, after this method returns.
			Handler widgetHandler = new Handler(Looper.getMainLooper());
			
			widgetHandler.post(new Runnable() {
	            public void run() {
					entry.getValue().SetWidgetLayout();
				}
			});			
		}
	}

	/**
	 * Each of the six classes is handled the same way. It is skipped if already registered;
	 * otherwise AppWidgetManager is asked for placed instances, and a new template is registered
	 * if there is at least one. Registered widgets are never removed here.
	 */
	private static void CheckIfWidgetExists() {
		
		if (!mWidgets.containsKey(Widget.class.toString())
			&& getAppWidgetManager().getAppWidgetIds(new ComponentName(ResourceHelper.getAppContext(), Widget.class)).length > 0)
		{
			WidgetHelper.addWidget(new Widget());
		}
		
		if (!mWidgets.containsKey(Widget4x3.class.toString())
			&& getAppWidgetManager().getAppWidgetIds(new ComponentName(ResourceHelper.getAppContext(), Widget4x3.class)).length > 0)
		{
			WidgetHelper.addWidget(new Widget4x3());
		}
		
		if (!mWidgets.containsKey(Widget4x2.class.toString()) 
			&& getAppWidgetManager().getAppWidgetIds(new ComponentName(ResourceHelper.getAppContext(), Widget4x2.class)).length > 0)
		{
			WidgetHelper.addWidget(new Widget4x2());
		}
		
		if (!mWidgets.containsKey(Widget4x1.class.toString()) 
			&& getAppWidgetManager().getAppWidgetIds(new ComponentName(ResourceHelper.getAppContext(), Widget4x1.class)).length > 0)
		{
			WidgetHelper.addWidget(new Widget4x1());
		}
		
		if (!mWidgets.containsKey(WidgetTablet4x3.class.toString()) 
			&& getAppWidgetManager().getAppWidgetIds(new ComponentName(ResourceHelper.getAppContext(), WidgetTablet4x3.class)).length > 0)
		{
			WidgetHelper.addWidget(new WidgetTablet4x3());
		}
		
		if (!mWidgets.containsKey(WidgetTablet4x4.class.toString()) 
			&& getAppWidgetManager().getAppWidgetIds(new ComponentName(ResourceHelper.getAppContext(), WidgetTablet4x4.class)).length > 0)
		{
			WidgetHelper.addWidget(new WidgetTablet4x4());
		}
	}

	public static int getMetricsHeightPixels()
	{
		// 0 means not yet measured. The first call reads the default display's height in pixels,
		// and later calls reuse that value.
		if (mMetricsHeightPixels == 0)
		{
			DisplayMetrics metrics = new DisplayMetrics();
			((WindowManager) ResourceHelper.getAppContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
			mMetricsHeightPixels = metrics.heightPixels;
		}

		return mMetricsHeightPixels;
	}

	public static int getBackgroundResource() {

		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ResourceHelper.getAppContext());
		
		// Migrate the old transparent setting to the background colour setting
		if (sharedPrefs.getBoolean("pref_widget_transparent", false))
		{
			// Clearing the old flag makes the migration run only once, and Transparent becomes the
			// chosen colour.
			SharedPreferences.Editor editor = sharedPrefs.edit();
			editor.putBoolean("pref_widget_transparent", false);
			editor.putString("pref_widget_backgroundcolor", "Transparent");
			editor.commit();
		}
		
		String backgroundColor = sharedPrefs.getString("pref_widget_backgroundcolor", ResourceHelper.DEFAULT_WIDGET_BACKGROUNDCOLOR_VALUE);
		String backgroundOpacity = sharedPrefs.getString("pref_widget_backgroundopacity", ResourceHelper.DEFAULT_WIDGET_BACKGROUNDOPACITY_VALUE);

		// The drawable name comes from the two settings; for example, the defaults Black and 70
		// give "widget_black_70". getIdentifier returns 0 when no drawable has that name.
		return
				ResourceHelper
					.getAppContext()
					.getResources()
					.getIdentifier(
							"widget_" + backgroundColor.toLowerCase() + "_" + backgroundOpacity, 
							"drawable", 
							ResourceHelper.getAppContext().getPackageName());
	}
}
