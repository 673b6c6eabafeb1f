package apps.malladiinfotech.makemeold.utils;

/**
 * A region of an image for ImageStats: origin (x, y) and size (width, height).
 */
public class Rect {

	public final Point origin;
	public final Size size;

	/**
	 * The fields are final, but the point and size they hold can still be changed.
	 */
	public static class Point {
		public float x, y;
	}

	public static class Size {
		public float width, height;
	}

	public Rect(float x, float y, float width, float height) {
		origin = new Point();
		origin.x = x;
		origin.y = y;
		size = new Size();
		size.width = width;
		size.height = height;
	}

	/**
	 * This region times scale, in whole pixels clipped to 0..width x 0..height of the scaled
	 * image; a region wholly outside comes back empty.
	 */
	public Rect scaledWithin(float scale, int width, int height) {
		// Example: origin (10, 20), size 100 x 50, scale 0.5, in 40 x 40 gives left 5, top 10,
		// right 40, bottom 35.
		int left = Math.max(0, Math.min(width, Math.round(origin.x * scale)));
		int top = Math.max(0, Math.min(height, Math.round(origin.y * scale)));
		// Taking the max with left and top keeps width and height from going negative.
		int right = Math.max(left, Math.min(width, Math.round((origin.x + size.width) * scale)));
		int bottom = Math.max(top, Math.min(height, Math.round((origin.y + size.height) * scale)));
		return new Rect(left, top, right - left, bottom - top);
	}
}
