/*
 * Drives the photo flow end to end under Robolectric. A gallery pick feeds MainActivity, which
 * writes the start image and opens PreviewImage. On that screen the markers can be dragged or
 * tapped, and Ready renders the aged face and opens ImageResult. The static helpers pick, write,
 * pixel, near, preview and touch are shared with ResultScreenTest. near allows each colour channel
 * to differ by under 30, which absorbs JPEG loss and scaling.
 */
package apps.malladiinfotech.makemeold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import apps.malladiinfotech.makemeold.helper_views.FacePositions;
import apps.malladiinfotech.makemeold.utils.FaceWarper;
import apps.malladiinfotech.makemeold.utils.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PhotoFlowTest {

	@Before
	public void mountStorage() {
		// External storage must be mounted before each test, because the photos are written under
		// the external storage directory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Picks the file in MainActivity's gallery chooser and returns MainActivity. */
	static MainActivity pick(File photo, int resultCode) {
		// Builds MainActivity, taps choose_photo, and answers the captured picker intent with a
		// Uri for the given file, which reaches onActivityResult.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.choose_photo).performClick();
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals("image/*", chooser.getType());
		shadowOf(main).receiveResult(chooser, resultCode, new Intent().setData(Uri.fromFile(photo)));
		return main;
	}

	static File write(Bitmap photo, String name) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		return file;
	}

	static int pixel(ImageView view, float fx, float fy) {
		Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
		// fx and fy are fractions of the shown bitmap's size, so a check holds at any display
		// scale.
		return shown.getPixel((int) (fx * shown.getWidth()), (int) (fy * shown.getHeight()));
	}

	static boolean near(int expected, int actual) {
		return Math.abs(Color.red(expected) - Color.red(actual)) < 30
				&& Math.abs(Color.green(expected) - Color.green(actual)) < 30
				&& Math.abs(Color.blue(expected) - Color.blue(actual)) < 30;
	}

	@Test
	public void pickedPhotoIsSavedUprightAtDisplaySizeAndPreviewed() throws Exception {
		// a camera photo stored on its side, with EXIF orientation 6 to turn it upright
		Matrix turn = new Matrix();
		// Turning the 640 x 940 face by -90 degrees gives a 940 x 640 sideways image; EXIF
		// orientation 6 tells readers to turn it back.
		turn.setRotate(-90);
		Bitmap face = TestPhotos.face(640, 940);
		File photo = write(Bitmap.createBitmap(face, 0, 0, 640, 940, turn, true), "sideways.jpg");
		ExifInterface exif = new ExifInterface(photo.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_90);
		exif.saveAttributes();

		MainActivity main = pick(photo, Activity.RESULT_OK);
		Bitmap start = BitmapFactory.decodeFile(Util.temppath + Util.getStartImageName());
		// The start image is expected upright at 320 x 470, the face's shape at half size, with
		// hair near the top and skin in the middle.
		assertEquals(320, start.getWidth());
		assertEquals(470, start.getHeight());
		assertTrue(near(TestPhotos.HAIR, start.getPixel(160, 75)));
		assertTrue(near(TestPhotos.SKIN, start.getPixel(160, 250)));

		Intent preview = shadowOf(main).getNextStartedActivity();
		assertEquals(PreviewImage.class.getName(), preview.getComponent().getClassName());
		PreviewImage screen = Robolectric.buildActivity(PreviewImage.class, preview).setup().get();
		// The preview is sampled at the same spot as a fraction, 75 / 470 of the height, and
		// should still show hair.
		assertTrue(near(TestPhotos.HAIR, pixel((ImageView) screen.findViewById(R.id.previewww), 0.5f, 75 / 470f)));
	}

	@Test
	public void cancelledOrUndecodablePickStaysOnMainActivity() throws Exception {
		MainActivity main = pick(write(TestPhotos.face(32, 47), "face.jpg"), Activity.RESULT_CANCELED);
		// A cancelled pick starts nothing and shows no toast.
		assertNull(shadowOf(main).getNextStartedActivity());
		assertNull(ShadowToast.getLatestToast());

		File broken = new File(Environment.getExternalStorageDirectory(), "broken.jpg");
		try (FileOutputStream out = new FileOutputStream(broken)) {
			out.write("not a photo".getBytes("UTF-8"));
		}
		main = pick(broken, Activity.RESULT_OK);
		assertNull(shadowOf(main).getNextStartedActivity());
		// Bytes that do not decode give the failure toast, and no screen is started.
		assertEquals("This photo could not be opened", ShadowToast.getTextOfLatestToast());

		// the start image can't be written: a folder stands in its place
		File blocked = new File(Util.temppath + Util.getStartImageName());
		blocked.delete();
		// A folder at the start image's path makes saving it fail inside the try block.
		assertTrue(blocked.mkdirs());
		// Resets the toasts so the next check sees the toast from the third pick, not the one left
		// by the second.
		ShadowToast.reset();
		main = pick(write(TestPhotos.face(32, 47), "face.jpg"), Activity.RESULT_OK);
		// The folder is removed at once, so later picks can write the start image again.
		blocked.delete();
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals("This photo could not be opened", ShadowToast.getTextOfLatestToast());
	}

	static PreviewImage preview() throws Exception {
		Intent started = shadowOf(pick(write(TestPhotos.face(640, 940), "face.jpg"), Activity.RESULT_OK)).getNextStartedActivity();
		PreviewImage preview = Robolectric.buildActivity(PreviewImage.class, started).setup().get();
		// Idling runs the work the screen posted during setup, including layout of the markers.
		shadowOf(Looper.getMainLooper()).idle();
		return preview;
	}

	static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	@Test
	public void draggingAMarkerMovesItAndItsFacePositionAndATapSlidesTheTips() throws Exception {
		PreviewImage preview = preview();
		View markers = preview.findViewById(R.id.marker_fml);
		// Child 3 is the chin, because setupMarkers adds the left eye, right eye, mouth and chin
		// in that order.
		View chin = ((android.view.ViewGroup) markers).getChildAt(3);
		float x = chin.getLeft() + chin.getWidth() / 2f, y = chin.getTop() + chin.getHeight() / 2f;
		// Comparing the marker's laid-out centre with the bitmap-pixel point directly assumes the
		// image view is as large as the bitmap, so the mapping scale is 1.
		assertEquals(FacePositions.getInstance().getChin().y, y, 1);

		touch(chin, MotionEvent.ACTION_DOWN, x, y);
		// The move goes well past the touch slop, so MarkerDrag treats it as a drag and writes
		// 150, 400 into the chin point.
		touch(chin, MotionEvent.ACTION_MOVE, 150, 400);
		touch(chin, MotionEvent.ACTION_UP, 150, 400);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(150, FacePositions.getInstance().getChin().x, 0.5);
		assertEquals(400, FacePositions.getInstance().getChin().y, 0.5);
		assertEquals(150, chin.getLeft() + chin.getWidth() / 2f, 1);
		assertEquals(400, chin.getTop() + chin.getHeight() / 2f, 1);
		// A drag must not count as a tap, so the tips view has no animation yet.
		assertNull(preview.findViewById(R.id.markers_tips).getAnimation());

		touch(chin, MotionEvent.ACTION_DOWN, 150, 400);
		// A down and an up with no move stay under the slop, so MarkerDrag calls performClick, and
		// the layout's click starts the tips animation of 400 ms.
		touch(chin, MotionEvent.ACTION_UP, 150, 400);
		assertEquals(400, preview.findViewById(R.id.markers_tips).getAnimation().getDuration());
	}

	@Test(expected = Exception.class)
	public void savingTheResultWithoutStorageFails() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// With storage removed, saveResult is expected to throw.
		FaceWarper.saveResult(RuntimeEnvironment.getApplication(), 320, 470, TestPhotos.face(320, 470));
	}

	@Test
	public void readyMakesTheFaceOldSavesItAndOpensTheResult() throws Exception {
		PreviewImage preview = preview();
		preview.findViewById(R.id.readyBtn).performClick();
		Intent result = null;
		// The result is polled for up to 60 seconds of real time; each pass idles the main looper
		// so any work posted back to it can start ImageResult.
		for (long end = System.currentTimeMillis() + 60000; result == null && System.currentTimeMillis() < end;) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			result = shadowOf(preview).getNextStartedActivity();
		}
		assertEquals(ImageResult.class.getName(), result.getComponent().getClassName());

		String name = SessionManager.getInstance(preview).getImageName();
		// Both the full-size and thumbnail folders should hold the rendered _r image and the
		// original _o image under the session's image name.
		for (String path : new String[] { Util.filespath, Util.thumbspath }) {
			assertTrue(new File(path + name + "_r.jpg").isFile());
			assertTrue(new File(path + name + "_o.jpg").isFile());
		}
		Bitmap original = BitmapFactory.decodeFile(Util.filespath + name + "_o.jpg");
		Bitmap rendered = BitmapFactory.decodeFile(Util.filespath + name + "_r.jpg");
		// the hair is greyed and lifted
		int hair = rendered.getPixel(160, 85), was = original.getPixel(160, 85);
		// At the hair spot (160, 85), red rises by more than 40 and the red-blue gap shrinks below
		// half: the hair is lighter and greyer.
		assertTrue(Color.red(hair) > Color.red(was) + 40);
		assertTrue(Math.abs(Color.red(hair) - Color.blue(hair)) < (Color.red(was) - Color.blue(was)) / 2);

		ImageResult screen = Robolectric.buildActivity(ImageResult.class, result).setup().get();
		ImageView shown = (ImageView) screen.findViewById(R.id.iv);
		// ImageResult shows the thumbnail, which is a third of the 320-pixel width, that is 106
		// pixels wide.
		assertEquals(320 / 3, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
	}
}
