/*
 * Decides whether to show a full-screen interstitial ad and, if so, loads and shows it.
 * ShowInterstitial does nothing for pro builds or for devices listed in mAndroidIDs. Otherwise it
 * allows one ad request per day, using a timestamp kept in the default shared preferences. The ad
 * loads asynchronously, and its listener shows it once loaded. The static reference is dropped on
 * load or on failure.
 */
package livescore.widget.rugby.helper;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import livescore.widget.rugby.R;

public class AdHelper {
    private static final String AD_INTERSTITIAL_LASTSHOWED = "AD_INTERSTITIAL_LASTSHOWED";
	private static View mLoadedAdView;
	private static boolean mIsTestMode;

	private static String androidID;
	// Devices on which no interstitials are shown
	private static final HashMap<String, Integer> mAndroidIDs = new HashMap<String, Integer>() {
		private static final long serialVersionUID = 1L;
		{
		    put ("b05108bfc7ed2f4", 0);
		    put ("56fad065318ab0ac", 0);
		    put ("9cad506de64de2ab", 0);
		    put ("4e15af5b206b490f", 0);
		    put ("9475dab7d9ffd102", 0);
		}};

	/**
	 * Reads ANDROID_ID once and caches it, and the test flag is decided only on that first read.
	 * If the lookup gives null, it is retried on the next call.
	 */
	public static boolean IsTestMode()
	{
		if (androidID == null)
		{
		    androidID = Settings.Secure.getString(ResourceHelper.getAppContext().getContentResolver(),
		     	    android.provider.Settings.Secure.ANDROID_ID);
		     
		    if (mAndroidIDs.containsKey(androidID))
		    {
		    	mIsTestMode = true;		
		    }
		}
		
		return mIsTestMode;
	}

	public static View getLoadedAdView() {
		return mLoadedAdView;
	}

	public static void setLoadedAdView(View loadedAdView) {
		AdHelper.mLoadedAdView = loadedAdView;
	}	
	
	/**
	 * Holds the pending interstitial from request until its listener fires. It is static so the
	 * anonymous listener can reach it after ShowInterstitial returns.
	 */
	private static InterstitialAd mLoadedAdInterstitial;
	
	public static void ShowInterstitial(final Activity activity)
	{
		if (!ResourceHelper.isProVersion())
		{
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ResourceHelper.getAppContext());

			Long lastShowed = sharedPrefs.getLong(AD_INTERSTITIAL_LASTSHOWED, 0);
			
			// No stored time yet (first run): store now, so the first ad can come no sooner than a
			// day later.
			if (lastShowed.longValue() == 0)
			{
				lastShowed = new Date().getTime();
				SharedPreferences.Editor editor = sharedPrefs.edit();
				editor.putLong(AD_INTERSTITIAL_LASTSHOWED, lastShowed.longValue());
				editor.commit();
			}

			// c becomes this moment minus one calendar day. For example, called at noon on day 5,
			// the cutoff is noon on day 4, and an ad is requested only if lastShowed is earlier
			// than that.
			Calendar c = Calendar.getInstance();
	        c.setTime(new Date());
	        c.add(Calendar.DATE, -1);
	        
			if (!IsTestMode() && lastShowed < c.getTime().getTime())
			{
				// Create the interstitial.
				mLoadedAdInterstitial = new InterstitialAd(activity);
				mLoadedAdInterstitial.setAdUnitId(ResourceHelper.getStringResource(R.string.adMobInterstitialPublisherId));
				
				// Set the AdListener.
				mLoadedAdInterstitial.setAdListener(new AdListener() {
				    @Override
				    public void onAdLoaded() {
				        super.onAdLoaded();
				        mLoadedAdInterstitial.show();
				        // Once shown, the interstitial and its activity are no longer held here.
				        mLoadedAdInterstitial = null;
				    }
		
					@Override
					public void onAdFailedToLoad(int errorCode) {
						super.onAdFailedToLoad(errorCode);
						mLoadedAdInterstitial = null;
					}
				});
		
				// Create ad request.
				AdRequest.Builder builder = new AdRequest.Builder();
				AdRequest adRequest = builder.build();
		
				// Begin loading your interstitial.
				mLoadedAdInterstitial.loadAd(adRequest);
				
				// The time is written when the request starts, not when the ad appears, so a load
				// that fails still blocks another request for a day.
				SharedPreferences.Editor editor = sharedPrefs.edit();
				editor.putLong(AD_INTERSTITIAL_LASTSHOWED, new Date().getTime());
				editor.commit();
			}
		}
	}
}
