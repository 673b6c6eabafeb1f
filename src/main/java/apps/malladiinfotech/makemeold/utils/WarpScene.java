package apps.malladiinfotech.makemeold.utils;

import apps.malladiinfotech.makemeold.helper_views.Coordinates;

import java.util.ArrayList;

/**
 * A mesh of (rows+1) x (columns+1) points laid from -1 to 1 over an image, moved by strokes and
 * blobs given in the image's pixels with y growing upward. Each stroke or blob moves the points
 * within its radius as it is added, with the strength and stage set most recently; the points on
 * the frame's edge never move.
 */
public class WarpScene {

	public static class Mesh {
		public float[] points;
	}

	/**
	 * Call setSize, then build, before any stroke or blob. Until build runs, mesh.points is null.
	 */
	public int rows, columns;
	public final Mesh mesh = new Mesh();

	private final int width, height;
	private float strength = 1f;
	private int stage = 1;
	/**
	 * Circles wait here until endBlob applies them.
	 */
	private final ArrayList<float[]> blob = new ArrayList<float[]>();

	public WarpScene(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/** Mesh columns x rows. */
	public void setSize(BitmapSize size) {
		columns = size.width;
		rows = size.height;
	}

	/** Lays the points on a regular grid, row 0 at y = -1. */
	public void build() {
		// Each point takes two floats, x then y. A 2 x 2 mesh holds 9 points in 18 floats.
		mesh.points = new float[(rows + 1) * (columns + 1) * 2];
		for (int i = 0; i <= rows; i++) {
			for (int j = 0; j <= columns; j++) {
				int p = (i * (columns + 1) + j) * 2;
				// Needs columns and rows of at least 1.
				mesh.points[p] = -1f + 2f * j / columns;
				mesh.points[p + 1] = -1f + 2f * i / rows;
			}
		}
	}

	public void setStrength(float strength) {
		this.strength = strength;
	}

	/** How tightly a shift fades toward the radius: (1 - (d/r)^2)^stage. */
	public void setStage(int stage) {
		this.stage = stage;
	}

	/**
	 * Carries the points near the segment from `from` toward `to`, and draws them in toward the
	 * segment, so that even a zero-length stroke creases through its radius.
	 */
	public void addStroke(Coordinates from, Coordinates to, float radius) {
		Coordinates along = Coordinates.subractCoordinates(to, from);
		float lengthSquared = along.x * along.x + along.y * along.y;
		for (int p = 0; p < mesh.points.length; p += 2) {
			// Edge points stay fixed so the image keeps its outline.
			if (onEdge(p)) continue;
			Coordinates point = toPixels(p);
			float t = 0;
			if (lengthSquared > 0) {
				// Projects the point onto the stroke and clamps it to the stroke's ends. A
				// zero-length stroke keeps t at 0, so the nearest point is `from`.
				t = ((point.x - from.x) * along.x + (point.y - from.y) * along.y) / lengthSquared;
				t = Math.max(0, Math.min(1, t));
			}
			Coordinates nearest = Coordinates.addCoordinates(from, Coordinates.multiplyCoordinates(along, t));
			float weight = weight(Coordinates.findDistance(point, nearest), radius);
			if (weight == 0) continue;
			// The full stroke vector plus half the pull toward the segment. For a stroke from (0,
			// 0) to (10, 0), the point (5, 4) shifts by (10, -2) times its weight.
			Coordinates shift = Coordinates.addCoordinates(along,
					Coordinates.multiplyCoordinates(Coordinates.subractCoordinates(nearest, point), 0.5f));
			move(p, Coordinates.multiplyCoordinates(shift, weight));
		}
	}

	/** Adds a circle to the open blob. */
	public void addBlob(Coordinates centre, float radius) {
		blob.add(new float[] { centre.x, centre.y, radius });
	}

	/** Swells the points inside the open blob's circles outward from their centres, and closes it. */
	public void endBlob() {
		for (float[] circle : blob) {
			Coordinates centre = Coordinates.getPoint(circle[0], circle[1]);
			for (int p = 0; p < mesh.points.length; p += 2) {
				if (onEdge(p)) continue;
				Coordinates outward = Coordinates.subractCoordinates(toPixels(p), centre);
				float weight = weight(Coordinates.getLength(outward), circle[2]);
				// Each point moves out by 30% of its offset times its weight. Later circles act on
				// points already moved by earlier ones.
				move(p, Coordinates.multiplyCoordinates(outward, 0.3f * weight));
			}
		}
		blob.clear();
	}

	private float weight(float distance, float radius) {
		if (radius <= 0 || distance >= radius) return 0;
		float f = distance / radius;
		// Example: strength 1, stage 2, at half the radius gives (1 - 0.25)^2 = 0.5625.
		return strength * (float) Math.pow(1 - f * f, stage);
	}

	private boolean onEdge(int p) {
		// p indexes floats, so p / 2 is the point's index in row-major order.
		int i = p / 2 / (columns + 1), j = p / 2 % (columns + 1);
		return i == 0 || j == 0 || i == rows || j == columns;
	}

	private Coordinates toPixels(int p) {
		// Maps -1..1 to 0..width and 0..height.
		return Coordinates.getPoint((mesh.points[p] + 1f) / 2f * width, (mesh.points[p + 1] + 1f) / 2f * height);
	}

	private void move(int p, Coordinates shiftInPixels) {
		// Converts a pixel shift to mesh units. With a width of 320, 1 pixel is 2/320.
		mesh.points[p] += shiftInPixels.x * 2f / width;
		mesh.points[p + 1] += shiftInPixels.y * 2f / height;
	}

	@Override
	public String toString() {
		return "WarpScene " + columns + " x " + rows + " over " + width + " x " + height;
	}
}
