/*
 * Mutable integer color triple; the channels have no enforced range.
 */
package apps.malladiinfotech.makemeold.utils;

public class RgbColor {
	
	public int red=0, green=0, blue=0;
	
	public RgbColor( int red, int green, int blue ) {
		this.red = red;
		this.green = green;
		this.blue = blue;
	}

	public RgbColor() {}
}
