/*
 * Screen where the user checks the face markers on the chosen photo before it is aged. onCreate
 * decodes the start image from the temp folder, shows it, and hands it with the shared
 * FacePositions to FacePointersLayout to place the markers. It also records the screen size in
 * static fields and prepares a full-screen loading dialog. Tapping the ready button runs
 * imageProcess, which shows that dialog, warps the image on a background thread, then opens
 * ImageResult and closes this screen a second later.
 */
package apps.malladiinfotech.makemeold;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import apps.malladiinfotech.makemeold.helper_views.FacePointersLayout;
import apps.malladiinfotech.makemeold.helper_views.FacePositions;
import apps.malladiinfotech.makemeold.utils.FaceWarper;
import apps.malladiinfotech.makemeold.utils.Util;

public class PreviewImage extends AppCompatActivity implements
		View.OnClickListener, View.OnTouchListener {

	// Main view
	private ImageView mIV;
	// layout to show all the markers
	FacePointersLayout facePointersLayout;
	// Positions of the view
	int[] location = new int[2];
	// height of the readytogo button used for animation
	int readyBtnHeight;

	// Window Height
	public static int screenHeight;
	/**
	 * Set in onCreate from the display metrics together with screenHeight; being static, both can
	 * be read from other classes.
	 */
	public static int screenWidth;
	// bitmap
	Bitmap bitmap;
	// ready to go button
	ImageView readyTogo;
	// layout to show dialog
	Dialog dialog;

	// tips on placing the markers, slid away by MarkerTipsClickListener
	TextView markers_tips;

	/**
	 * Spinner dialog built in onCreate and cancelled at its end; it is dismissed again together
	 * with the loading dialog after processing.
	 */
	ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// When online, calls Util.getAd with true; the returned ad is not kept here.
		if (Util.isNetworkAvailable(getApplicationContext())) {
			Util.getAd(getApplicationContext(),true);
		}
		
		overridePendingTransition(R.anim.go_in, R.anim.go_out);
		setContentView(R.layout.activity_preview_image);
		Log.v("Preview Image", "oncreate");

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("Loading ImageView");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setIndeterminate(true);

		// initialize a dialog here
		dialog = new Dialog(PreviewImage.this,
				android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		// Content of the loading dialog: a full-screen layout with the loading artwork as its
		// background. setCancelable(false) keeps the back key from closing it while the warp runs.
		RelativeLayout rl = new RelativeLayout(PreviewImage.this);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);

		rl.setBackgroundResource(R.drawable.loading_makingmeold);

		dialog.setContentView(rl, lp);
		dialog.setCancelable(false);
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenHeight = metrics.heightPixels;
		screenWidth = metrics.widthPixels;

		facePointersLayout = (FacePointersLayout) findViewById(R.id.marker_fml);

		mIV = (ImageView) findViewById(R.id.previewww);

		readyTogo = (ImageView) findViewById(R.id.readyBtn);
		markers_tips = (TextView) findViewById(R.id.markers_tips);
		// Twice the ready button's height, as read at this point in onCreate.
		readyBtnHeight = findViewById(R.id.readyBtn).getHeight() * 2;
		try {
			
			// Any decode or marker failure is caught below; the screen then shows no image and
			// the ready button is not armed.
			bitmap = Util.DecodeFileToBitmap(Util.temppath+Util.getStartImageName());
			mIV.setImageBitmap(bitmap);
			
			FacePositions fpos = FacePositions.getInstance();
			facePointersLayout.setupMarkers(bitmap, mIV, fpos);
		
			
			// Taps on the marker layout slide the tips text out of the way.
			facePointersLayout
					.setOnClickListener(new MarkerTipsClickListener(this));
			readyTogo.setOnClickListener(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		progressDialog.cancel();

	}

	@Override
	protected void onResume() {
		super.onResume();
		View decorView = getWindow().getDecorView();

		int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
				| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		decorView.setSystemUiVisibility(uiOptions);
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		overridePendingTransition(R.anim.back_in, R.anim.back_out);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		// Each tap starts a new imageProcess task.
		case R.id.readyBtn:
			new imageProcess().execute();
			break;

		default:
			break;
		}
	}

	/**
	 * Runs the warp off the UI thread while the non-cancelable loading dialog covers the screen.
	 */
	class imageProcess extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog.show();

		}

		@Override
		protected Void doInBackground(Void... params) {
			// The warp receives the current display width and height in pixels.
			Display d = getWindowManager().getDefaultDisplay();

			Log.v("face positions ", FacePositions.getInstance().toString());

			// Warp the image
			FaceWarper.warpImage(getApplicationContext(), d.getWidth(),
					d.getHeight());
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {//call new intent
			super.onPostExecute(result);

			// ImageResult is started before this activity finishes, so the loading dialog stays up
			// while the next screen comes in.
			Intent intent = new Intent(PreviewImage.this, ImageResult.class);
			startActivity(intent);
			
			// Close the dialogs and finish this activity after a second
			getWindow().getDecorView().getHandler()
					.postDelayed(new Runnable() {

						@Override
						public void run() {
							try {
								progressDialog.dismiss();
								dialog.cancel();
								// Finishing removes the preview from the back stack; any exception
								// while closing is only printed.
								finish();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}, 1000);

		}

	}

	// implement touch listener here
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		Log.v("" + event.getRawX(), "" + event.getRawY());

		// Returning false leaves the event unconsumed so other handlers still receive it; the
		// method only logs the raw screen coordinates.
		return false;
	}

	/**
	 * Holds the activity so the listener can reach its tips view.
	 */
	private class MarkerTipsClickListener implements View.OnClickListener {
		final PreviewImage previewImage;

		MarkerTipsClickListener(
				PreviewImage previewImage) {
			this.previewImage = previewImage;

		}

		/**
		 * The slide runs only when the tips have never animated or their last animation lasted at
		 * most 300 ms. Because this one lasts 400 ms, the tips slide away on the first tap and
		 * later taps do nothing.
		 */
		@Override
		public void onClick(View v) {
			// collapse the layout on click
			if (previewImage.markers_tips.getAnimation() == null
					|| previewImage.markers_tips.getAnimation().getDuration() <= 300) {

				// Moves the view up by twice its height, for example 160 px for an 80 px tall
				// view; fill-after keeps it there once the animation ends.
				Animation a = new TranslateAnimation(0, 0, 0,
						-(2 * previewImage.markers_tips.getHeight()));
				a.setFillAfter(true);
				a.setFillEnabled(true);
				a.setDuration(400);
				previewImage.markers_tips.startAnimation(a);
			}
		}
	}
}
