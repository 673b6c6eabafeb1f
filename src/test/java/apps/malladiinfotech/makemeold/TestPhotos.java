/*
 * Paints a synthetic face for the tests in a 320 x 470 reference frame scaled to the requested
 * size: a light background, a hair oval, a skin oval drawn over it so hair shows only above and
 * beside the face, then two eyes and a mouth.
 */
package apps.malladiinfotech.makemeold;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

/** Test photos: a face with darker hair above the forehead, laid where the default markers go. */
public class TestPhotos {

	public static final int HAIR = Color.rgb(60, 42, 30);
	public static final int SKIN = Color.rgb(224, 172, 138);

	public static Bitmap face(int width, int height) {
		Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(photo);
		canvas.drawColor(Color.rgb(160, 185, 205));
		Paint paint = new Paint();
		// At 320 x 470 both factors are 1, so every coordinate below reads directly as a pixel.
		float w = width / 320f, h = height / 470f;
		paint.setColor(HAIR);
		canvas.drawOval(new RectF(55 * w, 50 * h, 265 * w, 250 * h), paint);
		paint.setColor(SKIN);
		canvas.drawOval(new RectF(72 * w, 110 * h, 248 * w, 370 * h), paint);
		paint.setColor(Color.rgb(40, 30, 30));
		// The eye centres fall at (122, 188) and (198, 188) in the reference frame.
		canvas.drawOval(new RectF(112 * w, 182 * h, 132 * w, 194 * h), paint);
		canvas.drawOval(new RectF(188 * w, 182 * h, 208 * w, 194 * h), paint);
		paint.setColor(Color.rgb(170, 60, 60));
		canvas.drawOval(new RectF(135 * w, 284 * h, 185 * w, 298 * h), paint);
		return photo;
	}
}
