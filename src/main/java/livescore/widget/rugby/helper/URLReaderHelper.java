/*
 * Fetches a page from the current domain and records each request as an analytics event. It
 * follows one meta-refresh redirect by adopting its host as the new domain, then replaces a fixed
 * set of HTML entities with their characters.
 */
package livescore.widget.rugby.helper;

import android.annotation.SuppressLint;

import livescore.widget.rugby.R;
import livescore.widget.rugby.dataimport.URLReader;

public class URLReaderHelper {
	
	private static final String mRefresh = "<meta http-equiv=\"refresh\" content=\"0; URL=";
	
	@SuppressLint("DefaultLocale") public static String ReadURL(String relativePath, String action, String label)
	{
		GoogleAnalyticsHelper.TrackRequestEvent(ResourceHelper.getAppContext(), action, label);		

		String res = URLReader.ReadURL(ResourceHelper.getDomain() + relativePath);

		if (res.indexOf(mRefresh) > -1)
		{
			res = res.substring(res.indexOf(mRefresh) + mRefresh.length());
			
			ResourceHelper.setDomain(res.substring(0, res.indexOf("/", 8)).toLowerCase());
			
			res = URLReader.ReadURL(ResourceHelper.getDomain() + ResourceHelper.getStringResource(R.string.alternativerelativepath));
		}
		
		// Deal with &Eacute;
		res = 
			res
				.replaceAll("&Eacute;", "É")
				.replaceAll("&AElig;", "Æ")
				.replaceAll("&Oslash;", "Ø")
				.replaceAll("&Aring;", "Å")
				.replaceAll("&eacute;", "é")
				.replaceAll("&aelig;", "æ")
				.replaceAll("&oslash;", "ø")
				.replaceAll("&aring;", "å")
				.replaceAll("&auml;", "ä")
				.replaceAll("&Auml;", "Ä")
				.replaceAll("&ograve;", "ò")
				.replaceAll("&Ograve;", "Ò")		
				.replaceAll("&#x27;", "\'");


		return res;
	}

	/**
	 * The path comes from R.string.relativepath; GetScoreURL returns the same path without
	 * fetching.
	 */
	public static String ReadScoreURL(String action, String label)
	{
		return ReadURL(ResourceHelper.getStringResource(R.string.relativepath), action, label);
	}

	public static String GetScoreURL()
	{
		return ResourceHelper.getStringResource(R.string.relativepath);
	}
}
