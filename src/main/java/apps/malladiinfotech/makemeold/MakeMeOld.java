/*
 * Application class that starts loading an interstitial when the process starts and, on the first
 * launch only, schedules reminder notifications. initializeAds must run before refreshAds, because
 * refreshAds loads into the ad object that initializeAds creates. Each reminder is an AlarmManager
 * broadcast to NotificationPublisher that carries its text under "message". getUrlData is a
 * standalone helper that reads a URL into one string.
 */
package apps.malladiinfotech.makemeold;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import apps.malladiinfotech.makemeold.utils.Util;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;

public class MakeMeOld extends Application {
	
	private InterstitialAd mInterstitialAd;


	@Override
	public void onCreate() {
		super.onCreate();
		 initializeAds();
		 refreshAds();

		SessionManager sessionHelper = SessionManager.getInstance(this);
		// getIsLoggedIn returns "none" only while the key has never been written; writing "true"
		// below keeps this block from running again.
		if(sessionHelper.getIsLoggedIn().equals("none")){
			Log.i("SampleApps", "1st Install");
			// Reminder delays in ms: 24 h is 86,400,000, 72 h is 259,200,000 and 6 days is
			// 518,400,000, all below Integer.MAX_VALUE.
			if(Util.isNetworkAvailable(getApplicationContext()))
			scheduleNotification("Come to Make Me Old' Ap..! Its fun!!", 24*60*60*1000);
			scheduleNotification("Come to Make Me Old' Ap..! Its fun!!", 72*60*60*1000);
			scheduleNotification("Come to Make Me Old' Ap..! Its fun!!",6*24*60*60*1000);
			
			sessionHelper.putIsLoggedIn("true");
		}
		
	}
	
	public void initializeAds(){
		mInterstitialAd = new InterstitialAd(this);
		mInterstitialAd.setAdUnitId("YOUR_AD_UNIT_ID");
		mInterstitialAd.setAdListener(new AdListener(){

		    @Override
		    public void onAdClosed() {
		        //NOTHING TO DO  
		    }

		    // A failed load starts another load right away.
		    @Override
		    public void onAdFailedToLoad(int errorCode) {
		    	//Pre fetch
		    	mInterstitialAd.loadAd(new AdRequest.Builder().build());
		    }

		    @Override
		    public void onAdLeftApplication() {
		       //NOTHING TO DO  
		      
		    }

		    @Override
		    public void onAdOpened() {
		        //NOTHING TO DO
		      
		    }

		    // Shows the ad as soon as it finishes loading, whatever screen the user is on.
		    @Override
		    public void onAdLoaded() {
		        mInterstitialAd.show();
		    }
		});
	}
	
	public void refreshAds() {
		//Pre fetch
     	mInterstitialAd.loadAd(new AdRequest.Builder().build());
         
	 }

	
/**
 * Adds the delay to the current time and sets a one-shot RTC_WAKEUP alarm for that moment, which
 * wakes the device and fires the broadcast.
 */
private void scheduleNotification(String notification, int time) {
		Calendar calendar = Calendar.getInstance();
		
        
        Intent notificationIntent = new Intent(MakeMeOld.this.getApplicationContext(), NotificationPublisher.class);
        notificationIntent.putExtra("message", notification);
        calendar.add(Calendar.MILLISECOND, time);
        // The request code is the trigger time cut to an int, so reminders scheduled in the same
        // millisecond with different delays do not replace each other through FLAG_UPDATE_CURRENT.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(MakeMeOld.this.getApplicationContext(), (int)calendar.getTimeInMillis(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
    }
	//reads the whole response of the given URL as one string, or null when it can't be read
		public String getUrlData(String url) {
			Log.v("Entered",url);
			URLConnection urlConnection = null;
			BufferedReader bufferedReader = null;
			StringBuffer stringBuffer = new StringBuffer();

			try {
				URL url1 = new URL(url);
				urlConnection = url1.openConnection();
				bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

				String line;

				// readLine drops line terminators, so a multi-line response is joined with no
				// separators.
				while ((line = bufferedReader.readLine()) != null) {
					stringBuffer.append(line);
				
				}

				return stringBuffer.toString();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (bufferedReader != null) {
					try {
						bufferedReader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			return null;
		}
}
