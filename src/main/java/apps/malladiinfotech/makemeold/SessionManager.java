package apps.malladiinfotech.makemeold;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;

/**
 * Used to share the required data between activities. Note: It is not
 * recommended to put intensive data over here. Save this only as a session
 * manager
 */
public class SessionManager {
	/**
	 * Static and reassigned on each getInstance call, always to the application context.
	 */
	public static Context con;
	public static final String MinglePreferences = "SampleAppsOldPreferences";
	public static final String pref_isLoggedIn = "pref_isLoggedIn";
	public static final String imagename = "image_name_time";
	public static final String ad_show_time = "ad_show_time";
	
	SharedPreferences minglePreferences;
	SharedPreferences.Editor editor;

	private SessionManager(Context context) {
		con = context;
		minglePreferences = con.getApplicationContext().getSharedPreferences(
				MinglePreferences, Context.MODE_PRIVATE);
		editor = minglePreferences.edit();

	}

	/**
	 * Creates a new instance on every call; all instances read and write the same preferences
	 * file.
	 */
	public static SessionManager getInstance(Context context) {
		return new SessionManager(context.getApplicationContext());
	}
	/**
	 * Store the true/false based on login
	 * @param isLoggedIn
	 */
	public void putIsLoggedIn(String isLoggedIn) {
		editor.putString(pref_isLoggedIn, isLoggedIn);
		// commit writes synchronously on the calling thread.
		editor.commit();
	}

	public String getIsLoggedIn() {
		return minglePreferences.getString(pref_isLoggedIn, "none");
	}
	
	public void putImageName(String imageName) {
		editor.putString(imagename, imageName);
		editor.commit();
	}

	public String getImageName() {
		return minglePreferences.getString(imagename, "");
	}
	
	//for ad shows on the screen
		public void putAdShowTime(String adShowTime) {
			editor.putString(ad_show_time, adShowTime);
			editor.commit();
		}

		public String getAdShowTime() {
			// With nothing stored, this returns a time 30 seconds in the past as a string, as if
			// an ad had been shown then.
			return minglePreferences.getString(ad_show_time, Calendar.getInstance().getTimeInMillis()-30000+"");
		}
}
