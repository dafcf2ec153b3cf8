/*
 * Reports whether the device has an active network that is connected, asking ConnectivityManager;
 * no active network counts as offline.
 */
package livescore.widget.rugby.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkHelper {
	
	public static boolean IsOnline() {
		
	    ConnectivityManager cm = (ConnectivityManager) ResourceHelper.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	  
	    NetworkInfo ni = cm.getActiveNetworkInfo();
	  
	    if (ni != null && ni.isConnected()) {
	    	return true;
		}
	  
	    return false;
	}
}
