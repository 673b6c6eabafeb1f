package apps.malladiinfotech.makemeold;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.FileOutputStream;

/**
 * The start: Robolectric, the host, creates the app from the manifest and launches its LAUNCHER
 * activity as a phone would, with external storage mounted; the screen is written to
 * target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		// Set before the launch so the activity sees mounted storage from its first lifecycle
		// call.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Resolves the manifest's LAUNCHER entry. This is null if the package declares none, and
		// then getComponent() below throws.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// setup() runs create, start, post-create, resume and visible, so the decor view is laid
		// out before it is drawn.
		Activity activity = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
				.setup().get();
		View screen = activity.getWindow().getDecorView();
		// createBitmap throws on a zero width or height, so an unlaid view fails here.
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		// Relative to the working directory; this throws if target does not exist.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Started " + activity.getClass().getName() + "; screen written to target/start.png");
	}
}
