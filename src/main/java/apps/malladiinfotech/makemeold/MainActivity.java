/*
 * Lets the user pick a gallery image and turns it into the start image that PreviewImage opens. A
 * tap sends an ACTION_PICK request for images. onActivityResult copies the chosen content into the
 * temp folder and decodes that copy. It scales the result to the default display's width and
 * height, writes it as a PNG under the start-image name, and starts PreviewImage. Any failure
 * shows one toast and keeps the user on this screen.
 */
package apps.malladiinfotech.makemeold;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.View;
import android.widget.Toast;

import apps.malladiinfotech.makemeold.utils.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The launcher: the user chooses a photo from the gallery, which is saved upright at the display's
 * size as the start image and shown in PreviewImage.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

	/**
	 * Request code for the picker, so onActivityResult ignores results of any other request.
	 */
	static final int PICK_PHOTO = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// The listener is the activity itself, and onClick does not check which view was tapped.
		findViewById(R.id.choose_photo).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		startActivityForResult(intent, PICK_PHOTO);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick, another request or a result without a Uri returns with no toast;
		// PhotoFlowTest checks that a cancel leaves no toast.
		if (requestCode != PICK_PHOTO || resultCode != RESULT_OK || data == null || data.getData() == null) {
			return;
		}
		try {
			// mkdirs is true only when it creates the folder, so the no-media marker is written
			// once, when the temp folder is first made.
			if (new File(Util.temppath).mkdirs()) {
				Util.noMediaFileWriter(Util.temppath);
			}
			// The content is copied to a local file in 8 KB chunks, so the decoder works from a
			// file path rather than the content Uri.
			InputStream in = getContentResolver().openInputStream(data.getData());
			OutputStream out = new FileOutputStream(Util.temppath + Util.getTempImageName());
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			out.close();
			in.close();

			Bitmap bitmap = Util.DecodeFileToBitmap(Util.temppath + Util.getTempImageName());
			// A file that is not an image decodes to null, for example one holding the text "not a
			// photo" in PhotoFlowTest.
			if (bitmap == null) {
				Toast.makeText(this, "This photo could not be opened", Toast.LENGTH_LONG).show();
				return;
			}
			Display d = getWindowManager().getDefaultDisplay();
			bitmap = Util.createScaledBitmap(bitmap, d.getWidth(), d.getHeight());
			// PNG is lossless, so the quality value of 100 has no effect on the saved pixels.
			Util.saveBitmapToFile(bitmap, Util.temppath, Util.getStartImageName(), Bitmap.CompressFormat.PNG, 100);
			bitmap.recycle();
			startActivity(new Intent(this, PreviewImage.class));
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "This photo could not be opened", Toast.LENGTH_LONG).show();
		}
	}
}
