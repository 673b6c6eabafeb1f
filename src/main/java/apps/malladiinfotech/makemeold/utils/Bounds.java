package apps.malladiinfotech.makemeold.utils;

/**
 * The region CloudBuilder and FaceWarper build, with float or int corners: an ImageStats Rect.
 */
public class Bounds extends Rect {

	/**
	 * As in Rect, the arguments are the corner, then width and height, not right and bottom.
	 */
	public Bounds(float x, float y, float width, float height) {
		super(x, y, width, height);
	}
}
