/*
 * A width and height pair; WarpScene.setSize reads them as mesh columns and rows.
 */
package apps.malladiinfotech.makemeold.utils;

public class BitmapSize {

	public int width, height;

	public BitmapSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
