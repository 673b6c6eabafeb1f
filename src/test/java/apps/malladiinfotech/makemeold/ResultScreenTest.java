/*
 * Tests ImageResult over a prepared session in which the original face sits under a plain red
 * rendered image. The setup adds an accelerometer, saves both images through FaceWarper.saveResult
 * and opens the screen. A shake swaps the rendered and original pictures. The tests also cover the
 * ad view, saving to the gallery, sharing, the more-apps link and the buttons that return to
 * MainActivity. Network-dependent buttons are checked online and offline.
 */
package apps.malladiinfotech.makemeold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;

import apps.malladiinfotech.makemeold.utils.FaceWarper;
import apps.malladiinfotech.makemeold.utils.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ResultScreenTest {

	private ImageResult screen;

	/** A session whose rendered image is red, over the original face, shown on ImageResult. */
	@Before
	public void showResult() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
		// An accelerometer is added so the screen finds one to listen to.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		Util.saveBitmapToFile(TestPhotos.face(320, 470), Util.temppath, Util.getStartImageName(), Bitmap.CompressFormat.PNG, 100);
		Bitmap rendered = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
		rendered.eraseColor(Color.RED);
		FaceWarper.saveResult(RuntimeEnvironment.getApplication(), 320, 470, rendered);
		screen = Robolectric.buildActivity(ImageResult.class).setup().get();
		// Lets 500 ms of main-looper time pass so posted work, such as loading the images,
		// finishes before the tests look.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	private int shownCentre() {
		return PhotoFlowTest.pixel((ImageView) screen.findViewById(R.id.iv), 0.5f, 0.5f);
	}

	/** Installs an app whose activity handles the intent. */
	private void install(String packageName, String activity, Intent handled) {
		ResolveInfo app = new ResolveInfo();
		app.activityInfo = new ActivityInfo();
		app.activityInfo.packageName = packageName;
		app.activityInfo.name = activity;
		// Registers the activity as a handler for the intent, so the package manager resolves that
		// intent.
		shadowOf(screen.getPackageManager()).addResolveInfoForIntent(handled, app);
	}

	private void accelerate(float z) {
		SensorManager sensors = screen.getSystemService(SensorManager.class);
		// Sends a reading with the whole acceleration on the z axis.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
				sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[] { 0, 0, z }).build());
	}

	private Intent click(int id) {
		screen.findViewById(id).performClick();
		return shadowOf(screen).getNextStartedActivity();
	}

	private void offline() {
		shadowOf(screen.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
	}

	@Test
	public void showsTheRenderedThumbnailAndAShakeTogglesTheOriginal() {
		// The thumbnail is a third of 320 pixels wide, and its centre shows the red rendered
		// image.
		assertEquals(320 / 3, ((android.graphics.drawable.BitmapDrawable) ((ImageView) screen.findViewById(R.id.iv)).getDrawable()).getBitmap().getWidth());
		assertTrue(PhotoFlowTest.near(Color.RED, shownCentre()));
		// A reading of 20 swaps to the original face.
		accelerate(20);
		assertTrue(PhotoFlowTest.near(TestPhotos.SKIN, shownCentre()));
		// Two readings at Earth's gravity, a device at rest, leave the original shown.
		accelerate(SensorManager.GRAVITY_EARTH);
		accelerate(SensorManager.GRAVITY_EARTH);
		assertTrue(PhotoFlowTest.near(TestPhotos.SKIN, shownCentre()));
		accelerate(20);
		assertTrue(PhotoFlowTest.near(Color.RED, shownCentre()));
	}

	@Test
	public void offlineAShakeTogglesTooAndTheSensorIsHeardOnlyWhileTheScreenIsShown() {
		offline();
		// The screen is rebuilt after going offline, so it starts without a network.
		ActivityController<ImageResult> shown = Robolectric.buildActivity(ImageResult.class).setup();
		screen = shown.get();
		accelerate(20);
		assertTrue(PhotoFlowTest.near(TestPhotos.SKIN, shownCentre()));

		SensorManager sensors = screen.getSystemService(SensorManager.class);
		shown.pause();
		// Pausing unregisters the screen from the sensor, and resuming registers it again.
		assertFalse(shadowOf(sensors).hasListener(screen));
		shown.resume();
		assertTrue(shadowOf(sensors).hasListener(screen));
	}

	@Test
	public void adsRunThroughTheStandInWithoutCoveringTheScreen() {
		assertTrue(screen.findViewById(R.id.adView) instanceof com.google.android.gms.ads.AdView);
		// The ad view must not start another activity or finish the screen.
		assertNull(shadowOf(screen).getNextStartedActivity());
		assertTrue(!screen.isFinishing());
	}

	@Test
	public void saveInsertsTheRenderedImageIntoTheGallery() {
		screen.findViewById(R.id.save).performClick();
		assertEquals("Download is Completed", ShadowToast.getTextOfLatestToast());
		// Saving should insert exactly one row through the content resolver and show the
		// completion toast.
		assertEquals(1, shadowOf(screen.getContentResolver()).getInsertStatements().size());
	}

	@Test
	public void shareOpensAChooserWithTheRenderedImage() {
		Intent chooser = click(R.id.costomshare);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The share chooser wraps a send intent whose stream is the rendered thumbnail's file Uri.
		assertEquals(Uri.fromFile(new File(Util.thumbspath + SessionManager.getInstance(screen).getImageName() + "_r.jpg")),
				share.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void directShareGoesToTheInstalledAppOnly() {
		String facebook = "com.facebook.composer.shareintent.ImplicitShareIntentHandler";
		// Registers a handler for image sends, so fbshare finds its app installed.
		install("com.facebook.katana", facebook, new Intent(Intent.ACTION_SEND).setType("image/*"));

		Intent share = click(R.id.fbshare);
		assertEquals(facebook, share.getComponent().getClassName());
		assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM) != null);

		// twittershare's app is not installed, so nothing starts and a toast says so.
		assertNull(click(R.id.twittershare));
		assertEquals("App is not installed", ShadowToast.getTextOfLatestToast());

		offline();
		// When offline, even the installed target starts nothing and shows the no-network toast.
		assertNull(click(R.id.fbshare));
		assertEquals(Util.noNetWork, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void moreAppsOpensTheStorePageOrTheWebPage() {
		assertEquals("market://developer?id=-SampleApps", click(R.id.morebutton).getDataString());

		String web = "https://play.google.com/store/apps/developer?id=-SampleApps";
		install("browser", "browser.Main", new Intent(Intent.ACTION_VIEW, Uri.parse(web)));
		// With checkActivities on, Robolectric starts only intents that resolve, so the market
		// link fails and the web page is expected instead.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertEquals(web, click(R.id.morebutton).getDataString());

		offline();
		assertNull(click(R.id.morebutton));
		assertEquals(Util.noNetWork, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void newAndDeleteGoBackToMainActivityClearingTheTask() {
		for (int id : new int[] { R.id.new_btn, R.id.delete }) {
			Intent back = click(id);
			assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
			// Both buttons must set exactly CLEAR_TASK and NEW_TASK, so MainActivity starts a new
			// task and the earlier screens are cleared.
			assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, back.getFlags());
		}
	}
}
