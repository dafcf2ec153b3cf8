/*
 * Serves as the Application class and as static utilities for the other helpers. onCreate stores
 * the application context that getAppContext, string lookups and isProVersion depend on, so these
 * need onCreate to have run first. It also caches the data domain, formats the current time, and
 * turns Serializable objects into Base64 strings and back.
 */
package livescore.widget.rugby.helper;

import android.app.Application;
import android.content.Context;
import android.graphics.Color;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import biz.source_code.base64Coder.Base64Coder;

import livescore.widget.rugby.R;

public class ResourceHelper extends Application {
	public static final AppStoreType AppStore = AppStoreType.GooglePlay;

	public static final String DATA = "DATA";
	public static final String DATA_DATE = "DATA_DATE";
	public static final String DATA_MATCHES = "DATA_MATCHES";
	public static final String DATA_NEWDATADIALOGSHOWED = "DATA_NEWDATADIALOGSHOWED_3";
	public static final String DEFAULT_WIDGET_BACKGROUNDCOLOR_VALUE = "Black";
	public static final String DEFAULT_WIDGET_BACKGROUNDOPACITY_VALUE = "70";
	public static final int DEFAULT_WIDGET_FONTCOLOR = Color.LTGRAY;
	private static Context mContext;
	/**
	 * Short date with medium time in the default locale, fixed when the class loads.
	 */
	private static DateFormat mFormat = SimpleDateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM, Locale.getDefault());
	private static String mDomain;
	
	@Override
	public void onCreate() {
		mContext = getApplicationContext();
	}

	public static Context getAppContext() {
		return mContext;
	}

	public static String getStringResource(int resourceId)
	{
		return getAppContext().getString(resourceId);
	}
	
	public static String CurrentTime() {
		return mFormat.format(new Date());
	}

	/**
	 * Loaded lazily from R.string.domain. After setDomain, the stored value is returned instead
	 * until it is set again.
	 */
	public static String getDomain() {
		if (mDomain == null)
		{
			mDomain = getStringResource(R.string.domain);
		}
		
		return mDomain;
	}

	public static void setDomain(String domain) {
		mDomain = domain;
	}

	public static boolean isProVersion()
	{
	    // Any package name containing the lowercase text "pro" anywhere counts as the pro build.
	    return mContext.getPackageName().indexOf("pro") > -1;
	}
	
	/**
	 * Reverse of ObjectToString: decodes the Base64, then deserializes one object, which the
	 * caller casts.
	 */
	public static Object ObjectFromString(String s) throws IOException, ClassNotFoundException {
		byte [] data = Base64Coder.decode(s);
        ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data));
        Object o  = ois.readObject();
        ois.close();
        return o;
     }

	/**
	 * Serializes o and Base64-encodes the bytes so the result can be stored as a preference
	 * string.
	 */
	public static String ObjectToString(Serializable o) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(baos);
		oos.writeObject(o);
		oos.close();
		return new String(Base64Coder.encode(baos.toByteArray()));
	 }

	public enum AppStoreType
	{
		GooglePlay,
		SamsungApps,
		BlackBerry,
		Amazon,
	}
}
