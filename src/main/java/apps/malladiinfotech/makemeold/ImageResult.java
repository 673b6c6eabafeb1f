/*
 * Full-screen result screen that shows the aged photo, stored as the session image name plus
 * "_r.jpg" in the thumbnail folder, and lets the user share it, save it or start over. onCreate
 * loads the picture, wires every button to onClick and, when online, prepares an interstitial that
 * showInterstitial displays once it is loaded. onResume registers this activity as the
 * accelerometer listener and onPause removes it. onSensorChanged filters the readings and, on a
 * shake, swaps between the "_r.jpg" and "_o.jpg" files, tracking which one is shown in image_type.
 */
package apps.malladiinfotech.makemeold;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import apps.malladiinfotech.makemeold.helper_views.FacePositions;
import apps.malladiinfotech.makemeold.utils.Util;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;

public class ImageResult extends Activity implements View.OnClickListener,SensorEventListener {

	private ImageView imageView;
	/**
	 * Gate checked by showInterstitial; the 500 ms runnable in onCreate sets it again before
	 * calling showInterstitial.
	 */
	private boolean isdelayover = true;
	/**
	 * Either "rendered" or "original"; it decides which file the next shake loads.
	 */
	private String image_type = "rendered";
	private InterstitialAd mInterstitialAd;
	AdView adView;
	private SensorManager mSensorManager;
	private float mAccel; // acceleration apart from gravity
	private float mAccelCurrent; // current acceleration including gravity
	private float mAccelLast; // last acceleration including gravity
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		overridePendingTransition(R.anim.go_in, R.anim.go_out);
		// Both readings start at standard gravity so the first event from a still phone gives a
		// delta near 0. Starting at 0 would give a first delta of about 9.81, above the shake
		// threshold of 6, and flip the image at once.
		mAccel = 0.00f;
		mAccelCurrent = SensorManager.GRAVITY_EARTH;
		mAccelLast = SensorManager.GRAVITY_EARTH;
		
		Log.v("face positions", FacePositions.getInstance().toString());
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_image_result);
		
		imageView=(ImageView)findViewById(R.id.iv);
		// With an image name of "abc" this decodes thumbspath + "abc_r.jpg"; the same name with
		// "_o.jpg" holds the original used by the shake toggle.
		imageView.setImageBitmap(BitmapFactory.decodeFile(Util.thumbspath+SessionManager.getInstance(this).getImageName()+"_r.jpg"));
		
		// The ad is set up only when a network is found, so offline mInterstitialAd stays null and
		// showInterstitial does nothing.
		if(Util.isNetworkAvailable(getApplicationContext())){
			//initializeInterstitial
			mInterstitialAd = Util.getAd(getApplicationContext(),false);
			mInterstitialAd.setAdListener(new AdListener() {
				 @Override
				 public void onAdClosed() {
					 super.onAdClosed();
					
					
					 // Calling onResume again reapplies the immersive flags and re-registers the
					 // sensor listener after the ad has covered the screen.
					 onResume();
					Log.v("ad ", "closed");
				 }
				@Override
				public void onAdLoaded() {
					// Either this callback or the delayed call below can show the ad; both go
					// through showInterstitial, which checks isLoaded and the flag.
					showInterstitial();
				}
			});
		}
		findViewById(R.id.fbshare).setOnClickListener(this);
		findViewById(R.id.twittershare).setOnClickListener(this);
		findViewById(R.id.costomshare).setOnClickListener(this);
		findViewById(R.id.morebutton).setOnClickListener(this);
		findViewById(R.id.new_btn).setOnClickListener(this);
		
		findViewById(R.id.delete).setOnClickListener(this);
		findViewById(R.id.save).setOnClickListener(this);
		
		adView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		
		// Initially showing user rendered image
		imageView.setImageBitmap(BitmapFactory.decodeFile(Util.thumbspath+SessionManager.getInstance(this).getImageName()+"_r.jpg"));
		
		if(Util.isNetworkAvailable(getApplicationContext())){
			// A second chance to show the ad half a second after creation, in case it had already
			// loaded by then.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					isdelayover  = true;
					showInterstitial();
				}
			}, 500);
		}
		
	}
	 /**
	  * Shows the interstitial only when one exists, is loaded and the delay flag is set, recording
	  * the show time in milliseconds.
	  */
	 private void showInterstitial() {
		  // Show the ad if it's ready
		 if (mInterstitialAd != null && mInterstitialAd.isLoaded()
				 && isdelayover) {
			 // Stored through SessionManager as a string of epoch milliseconds.
			 SessionManager.getInstance(getApplicationContext()).putAdShowTime(""+Calendar.getInstance().getTimeInMillis());
			 mInterstitialAd.show();
	  }
	 }
	@Override
	protected void onPause() {
		super.onPause();
		// mSensorManager is set in onResume, which the lifecycle always runs before onPause, so it
		// is non-null here.
		mSensorManager.unregisterListener(this);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Plays the back transition animations as the screen goes away.
		overridePendingTransition(R.anim.back_in, R.anim.back_out);
	}
	@Override
	public void onClick(View v) {
		Uri uri;
		Intent intent;
		switch (v.getId()) {
		
		// The subject and text are read from tags stored on the tapped view under those resource
		// ids, and the picture is attached as a file URI. The chooser lets the user pick any app
		// that accepts images.
		case R.id.costomshare:
			
			//share to other apps
			uri = Uri.fromFile(new File(Util.thumbspath+SessionManager.getInstance(this).getImageName()+"_r.jpg"));
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("image/*");
		     intent.putExtra(Intent.EXTRA_SUBJECT, (String)v.getTag(R.string.app_name));
		     intent.putExtra(
		        Intent.EXTRA_TEXT,
		        (String)v.getTag(R.mipmap.ic_launcher));
		     intent.putExtra(Intent.EXTRA_STREAM,uri);
		     startActivity(Intent.createChooser(intent,"Share Deal"));
			break;
			
		// Delete and new take the same path. MainActivity opens as the root of a fresh task,
		// dropping this screen and the others from the back stack, with "from" set to "result".
		case R.id.delete:
			Intent intent1 = new Intent(this,MainActivity.class);
			intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
			intent1.putExtra("from", "result");
			startActivity(intent1);
			break;
		// Facebook and Twitter sharing need a network; without one the user sees Util.noNetWork.
		case R.id.fbshare:
			   if(Util.isNetworkAvailable(getApplicationContext())){
					sendShare("facebook");
				}else{
					Toast.makeText(this, Util.noNetWork, Toast.LENGTH_LONG).show();
				}
			break;
			
		case R.id.morebutton:
			if(Util.isNetworkAvailable(getApplicationContext())){
				openDevApps();
			}else{
				Toast.makeText(this, Util.noNetWork, Toast.LENGTH_LONG).show();
			}
			
			break;
		case R.id.new_btn:
			Intent intent2 = new Intent(this,MainActivity.class);
			intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
			intent2.putExtra("from", "result");
			startActivity(intent2);
			break;
		case R.id.save:
             // save the rendered image to the gallery
			try {
                // Copies the rendered file into the system gallery under a title containing the
                // current time in milliseconds, so repeated saves get distinct titles. A null
                // answer means nothing was saved, and no completion is shown.
                if (MediaStore.Images.Media.insertImage
                (getContentResolver(), Util.DecodeFileToBitmap(Util.thumbspath+SessionManager.getInstance(this).getImageName()+"_r.jpg"), 
                        "MakeMeOld_"+ Calendar.getInstance().getTimeInMillis() +".jpg" , "Your Oldage Photo") != null)
                    Toast.makeText(this, "Download is Completed", Toast.LENGTH_LONG).show();
			} catch (IOException e) {
				// Decode or insert failures are only printed, so the user sees no message.
				e.printStackTrace();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			    	break;
			// sendShare looks for "twitter" inside the class names of the activities that can take
			// the share.
			case R.id.twittershare:
				 if(Util.isNetworkAvailable(getApplicationContext())){
						sendShare("twitter");
					}else{
						Toast.makeText(this, Util.noNetWork, Toast.LENGTH_LONG).show();
					}
			
			break;
		
			
		default:
			break;
		}
	}

	/**
	 * Opens the developer page in the store app; if no activity handles that scheme, the same page
	 * is opened through its web address instead.
	 */
	private void openDevApps(){
		try {
		    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://developer?id=-SampleApps")));
		} catch (android.content.ActivityNotFoundException anfe) {
		    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=-SampleApps")));
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		View decorView = getWindow().getDecorView();

		// Hides the status and navigation bars; sticky immersive mode shows them briefly on a
		// swipe and then hides them again.
		int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
				| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		decorView.setSystemUiVisibility(uiOptions);
		// get an instance of the SensorManager
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		// The listener is registered while the screen is shown, online or not, and unregistered
		// in onPause.
		mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(
				Sensor.TYPE_ACCELEROMETER), 
				SensorManager.SENSOR_DELAY_NORMAL); 
	}
	
	
	/**
	 * Finds a share target for the rendered image by substring match on activity class names. For
	 * example, "facebook" picks the first resolved activity whose class name contains it, and the
	 * intent is sent straight there.
	 */
	private void sendShare(String name){
		try{
			 	 Intent intent = new Intent(Intent.ACTION_SEND);
				   File file = new File(Util.thumbspath+SessionManager.getInstance(this).getImageName()+"_r.jpg");	
					intent.putExtra(Intent.EXTRA_TEXT, "This is from Make Me Old App!!!");
					intent.putExtra(Intent.EXTRA_STREAM,Uri.fromFile(file));
					intent.setType("image/*");
					
					  // Only activities that accept this SEND intent under MATCH_DEFAULT_ONLY are
					  // listed. The loop stops at the first match, so when several activities
					  // match, the order of this list decides.
					  List<ResolveInfo> lract = getPackageManager().queryIntentActivities(
						        intent, PackageManager.MATCH_DEFAULT_ONLY);
					  Log.v("lract",""+lract.size());
					  
					  boolean found = false;
						for (ResolveInfo ri : lract) {
							
							Log.v("ri activity info",ri.activityInfo.name);
							if (ri.activityInfo.name.contains(name)) {
								// Setting the explicit component sends the share to that app
								// without showing a chooser.
								intent.setClassName(ri.activityInfo.packageName,
										ri.activityInfo.name);
								found = true;
								break;
							}
						}
					
					  if(found){
					startActivity(intent);

					  }else{
					// No match is reported as not installed; the catch below shows the same
					// message if the chosen component still cannot be started.
					Toast.makeText(this, "App is not installed", Toast.LENGTH_SHORT)
					.show();
					  }
		}catch(ActivityNotFoundException e){
			Toast.makeText(this, "App is not installed", Toast.LENGTH_SHORT)
			.show();
		}
	}
	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		mAccelLast = mAccelCurrent;
		// Magnitude of the acceleration vector in m/s²; at rest it stays near gravity, about 9.81.
		mAccelCurrent = (float) Math.sqrt(x*x + y*y + z*z);
		float delta = mAccelCurrent - mAccelLast;
		float accelBefore = mAccel;
		// Worked case: with the phone still and mAccel at 0, a reading of magnitude 17 gives a
		// delta of about 7.19. mAccel becomes 7.19, which crosses 6 and toggles. The next reading
		// back at 9.81 gives a delta of -7.19 and mAccel of about -0.72, so a later shake can
		// toggle again.
		mAccel = mAccel * 0.9f + delta; // perform low-cut filter
		// Only the event that takes mAccel above 6 toggles, so one strong shake flips the image
		// once.
		if(mAccel>6 && accelBefore<=6){
			// on shake, toggle between the original and the rendered image
			if(image_type.equals("rendered")){
				imageView.setImageBitmap(BitmapFactory.decodeFile(Util.thumbspath+SessionManager.getInstance(this).getImageName()+"_o.jpg"));
				image_type = "original"; 
			}else{
				imageView.setImageBitmap(BitmapFactory.decodeFile(Util.thumbspath+SessionManager.getInstance(this).getImageName()+"_r.jpg"));
				image_type = "rendered"; 
			}
			
		}
	}
	/**
	 * Accuracy changes are ignored; only the magnitudes of the readings are used.
	 */
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}
	
}
