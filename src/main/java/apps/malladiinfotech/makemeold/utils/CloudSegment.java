/*
 * Holds one CloudBuilder ray: its sample points, their averaged colors and their keep flags, as
 * index-aligned lists of equal length.
 */
package apps.malladiinfotech.makemeold.utils;

import apps.malladiinfotech.makemeold.helper_views.Coordinates;

import java.util.ArrayList;

class CloudSegment {

	public ArrayList<Coordinates> points;
	public ArrayList<RgbColor> samples;
	public ArrayList<Boolean> keep;

	public Coordinates startPoint, endPoint;

	final CloudBuilder builder;

	CloudSegment(CloudBuilder builder) {
		this.builder = builder;
	}
}
