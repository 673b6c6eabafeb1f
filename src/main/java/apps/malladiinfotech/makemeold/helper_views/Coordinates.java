package apps.malladiinfotech.makemeold.helper_views;

/**
 * A point or vector in two dimensions, with the vector arithmetic the image code uses.
 */
public class Coordinates {

	public float x, y;

	public Coordinates(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public static Coordinates getPoint(float x, float y) {
		return new Coordinates(x, y);
	}

	public static Coordinates getCoordinatePoint(float x, float y) {
		return new Coordinates(x, y);
	}

	public static Coordinates addCoordinates(Coordinates a, Coordinates b) {
		return new Coordinates(a.x + b.x, a.y + b.y);
	}

	/** a - b */
	public static Coordinates subractCoordinates(Coordinates a, Coordinates b) {
		return new Coordinates(a.x - b.x, a.y - b.y);
	}

	public static Coordinates multiplyCoordinates(Coordinates v, float f) {
		return new Coordinates(v.x * f, v.y * f);
	}

	public static Coordinates getAverage(Coordinates a, Coordinates b) {
		return new Coordinates((a.x + b.x) / 2f, (a.y + b.y) / 2f);
	}

	/**
	 * Euclidean distance. For example, (0, 0) and (3, 4) are 5 apart.
	 */
	public static float findDistance(Coordinates a, Coordinates b) {
		return getLength(subractCoordinates(a, b));
	}

	/** The length of the vector. */
	public static float getLength(Coordinates v) {
		return (float) Math.sqrt(v.x * v.x + v.y * v.y);
	}

	/** The unit vector of v; a zero vector stays zero. */
	public static Coordinates normalize(Coordinates v) {
		float length = getLength(v);
		// Checking for zero length keeps a zero vector from becoming NaN through 1 / 0.
		return length == 0 ? new Coordinates(0, 0) : multiplyCoordinates(v, 1f / length);
	}

	/** The unit vector at a right angle to v: (-y, x) normalised. */
	public static Coordinates perpendicular(Coordinates v) {
		// Turns v a quarter turn counter-clockwise in y-up axes. For example, (1, 0) gives (0, 1).
		return normalize(new Coordinates(-v.y, v.x));
	}

	public static Coordinates getNegativePoint(Coordinates v) {
		return new Coordinates(-v.x, -v.y);
	}

	/** atan2(y, x) in radians. */
	public static float getThetaValue(Coordinates v) {
		// The result is between -π and π. For example, (0, 1) gives π/2.
		return (float) Math.atan2(v.y, v.x);
	}

	/**
	 * For a unit vector v, fromAngle(getThetaValue(v)) gives v back.
	 */
	public static Coordinates fromAngle(float radians) {
		return new Coordinates((float) Math.cos(radians), (float) Math.sin(radians));
	}

	public static boolean isEqual(Coordinates a, Coordinates b) {
		// Compares floats exactly. FacePointersLayout relies on this to tell unplaced eyes, which
		// are both still (0, 0).
		return a.x == b.x && a.y == b.y;
	}

	@Override
	public String toString() {
		return "(" + x + ", " + y + ")";
	}
}
