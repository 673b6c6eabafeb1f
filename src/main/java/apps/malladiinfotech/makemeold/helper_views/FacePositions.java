package apps.malladiinfotech.makemeold.helper_views;

/**
 * The one set of face landmarks, in start.png's pixels with y growing downward. The markers of
 * FacePointersLayout write into these points; FaceWarper reads them.
 */
public class FacePositions {

	/**
	 * One instance is shared by every caller. The getters hand out the live points, which callers
	 * change in place.
	 */
	private static FacePositions instance;

	/**
	 * All points start at (0, 0). Equal eyes tell FacePointersLayout that nothing has been placed
	 * yet.
	 */
	private final Coordinates leftEye = new Coordinates(0, 0);
	private final Coordinates rightEye = new Coordinates(0, 0);
	private final Coordinates mouth = new Coordinates(0, 0);
	private final Coordinates chin = new Coordinates(0, 0);

	public static synchronized FacePositions getInstance() {
		if (instance == null) {
			instance = new FacePositions();
		}
		return instance;
	}

	public Coordinates getLeftEye() {
		return leftEye;
	}

	public Coordinates getRightEye() {
		return rightEye;
	}

	public Coordinates getMouth() {
		return mouth;
	}

	public Coordinates getChin() {
		return chin;
	}

	@Override
	public String toString() {
		return "leftEye " + leftEye + " rightEye " + rightEye + " mouth " + mouth + " chin " + chin;
	}
}
