package apps.malladiinfotech.makemeold.utils;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Greys the hair that CloudBuilder finds: the photo under each layer is lifted and desaturated,
 * as an aged face's hair.
 */
public class ImageCompositor {

	/**
	 * Returns a new bitmap the size of image; none of the inputs is recycled.
	 */
	public Bitmap compose(Bitmap image, Bitmap cloud, Bitmap reflective, Context context) {
		ImageStats photo = new ImageStats(image);
		// The white point is taken once from the untouched photo, so both passes use the same
		// value.
		int maxIllumination = photo.findWhitePoint(new Rect(0, 0, photo.width, photo.height));
		// The cloud pass lifts and desaturates more than the reflective pass. The second pass
		// works on the result of the first.
		liftUnder(photo, cloud, 180, 0.6f, maxIllumination);
		liftUnder(photo, reflective, 30, 0.3f, maxIllumination);
		Bitmap composed = photo.toBitmap();
		photo.recycle();
		return composed;
	}

	private void liftUnder(ImageStats photo, Bitmap layer, int lift, float desaturate, int maxIllumination) {
		ImageStats soft = new ImageStats(layer);
		soft.boxBlur(3, 2);
		Bitmap mask = soft.toBitmap();
		soft.recycle();
		// setMask scales the half-size copy to the photo; the copy is not needed after it
		photo.setMask(mask);
		mask.recycle();
		photo.liftWithMask(lift, 1.0f, desaturate, maxIllumination);
	}
}
