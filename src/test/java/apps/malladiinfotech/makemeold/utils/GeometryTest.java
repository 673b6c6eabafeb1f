/*
 * Checks how WarpScene moves its mesh and how the Rect and Coordinates helpers compute their
 * results. Each warp test builds a fresh scene, applies strokes or blobs given in pixels, and
 * reads mesh points back through pixel(), which maps the mesh's -1..1 range onto the 300 px scene.
 */
package apps.malladiinfotech.makemeold.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import apps.malladiinfotech.makemeold.helper_views.Coordinates;

import org.junit.Test;

public class GeometryTest {

	/** A 300 x 300 px scene of 10 x 10 cells: point (row, column) rests at pixel (30 column, 30 row). */
	private static WarpScene scene() {
		WarpScene scene = new WarpScene(300, 300);
		scene.setSize(new BitmapSize(10, 10));
		scene.build();
		return scene;
	}

	private static float[] pixel(WarpScene scene, int row, int column) {
		// A 10 x 10 grid has 11 points per row, stored as x, y pairs, so row 5, column 6 sits at
		// index (5 * 11 + 6) * 2 = 122.
		int p = (row * 11 + column) * 2;
		// (point + 1) * 150 maps -1 to 0 and 1 to 300, so row 5, column 5 lands at pixel (150,
		// 150).
		return new float[] { (scene.mesh.points[p] + 1) * 150, (scene.mesh.points[p + 1] + 1) * 150 };
	}

	@Test
	public void buildLaysARegularGridFromMinusOneToOneRowZeroAtTheBottom() {
		WarpScene scene = new WarpScene(200, 100);
		scene.setSize(new BitmapSize(2, 2));
		scene.build();
		// With 2 x 2 cells, x steps -1, 0, 1 along each row and the first row has y = -1, even
		// though the frame is 200 x 100.
		assertArrayEquals(new float[] { -1, -1, 0, -1, 1, -1, -1, 0, 0, 0, 1, 0, -1, 1, 0, 1, 1, 1 },
				scene.mesh.points, 1e-6f);
	}

	@Test
	public void strokeCarriesPointsWithinItsRadiusOnly() {
		WarpScene scene = scene();
		scene.setStage(2);
		// A 12 px drag with radius 40 from the centre: the grabbed point moves the full 12 px, the
		// point 30 px away moves part of the way, and the point 60 px away, outside the radius,
		// stays at 210.
		scene.addStroke(Coordinates.getPoint(150, 150), Coordinates.getPoint(162, 150), 40);
		assertArrayEquals(new float[] { 162, 150 }, pixel(scene, 5, 5), 1e-3f);
		float[] near = pixel(scene, 5, 6);
		assertTrue(near[0] > 180 && near[0] < 192);
		assertArrayEquals(new float[] { 210, 150 }, pixel(scene, 5, 7), 1e-3f);
	}

	@Test
	public void zeroLengthStrokeCreasesAndBlobSwellsWithinTheirRadius() {
		WarpScene crease = scene();
		// The point under a zero-length stroke stays where it is, while its neighbour 30 px out is
		// pulled inward to somewhere between 150 and 180.
		crease.addStroke(Coordinates.getPoint(150, 150), Coordinates.getPoint(150, 150), 40);
		float[] drawnIn = pixel(crease, 5, 6);
		assertTrue(drawnIn[0] > 150 && drawnIn[0] < 180);
		assertArrayEquals(new float[] { 150, 150 }, pixel(crease, 5, 5), 1e-3f);

		WarpScene swell = scene();
		swell.addBlob(Coordinates.getPoint(150, 150), 40);
		// After addBlob alone the neighbour has not moved yet; the swell is checked only after
		// endBlob.
		assertArrayEquals(new float[] { 180, 150 }, pixel(swell, 5, 6), 1e-3f);
		swell.endBlob();
		assertTrue(pixel(swell, 5, 6)[0] > 180);
		assertArrayEquals(new float[] { 210, 150 }, pixel(swell, 5, 7), 1e-3f);
	}

	@Test
	public void pointsOnTheFrameEdgeNeverMove() {
		WarpScene scene = scene();
		float[] before = scene.mesh.points.clone();
		// A drag across the whole frame and a blob of radius 1000 both reach every point, so the
		// loop requires each inner point to move and each point in row or column 0 or 10 to stay
		// where it was.
		scene.addStroke(Coordinates.getPoint(0, 0), Coordinates.getPoint(300, 300), 1000);
		scene.addBlob(Coordinates.getPoint(150, 150), 1000);
		scene.endBlob();
		for (int i = 0; i <= 10; i++) {
			for (int j = 0; j <= 10; j++) {
				int p = (i * 11 + j) * 2;
				boolean edge = i == 0 || j == 0 || i == 10 || j == 10;
				assertEquals(edge, before[p] == scene.mesh.points[p] && before[p + 1] == scene.mesh.points[p + 1]);
			}
		}
	}

	@Test
	public void scaledWithinScalesAndClipsToTheImage() {
		// Scaling by 0.5 gives (-5, 10, 50, 150). Clipping to 40 x 100 moves x to 0, trims the
		// width to 40 and cuts the height to 100 - 10 = 90.
		Rect inside = new Rect(-10, 20, 100, 300).scaledWithin(0.5f, 40, 100);
		assertEquals(0, inside.origin.x, 0);
		assertEquals(10, inside.origin.y, 0);
		assertEquals(40, inside.size.width, 0);
		assertEquals(90, inside.size.height, 0);
		// A rect that starts at x 200 lies wholly beyond a 100 px image, so its width clips to
		// zero.
		assertEquals(0, new Rect(200, 20, 10, 10).scaledWithin(1, 100, 100).size.width, 0);
	}

	@Test
	public void perpendicularIsTheUnitVectorTurnedFromXTowardY() {
		// (3, 0) becomes (0, 1) and (0, 2) becomes (-1, 0), so the result has unit length and is
		// turned a quarter turn.
		Coordinates turned = Coordinates.perpendicular(Coordinates.getPoint(3, 0));
		assertEquals(0, turned.x, 1e-6);
		assertEquals(1, turned.y, 1e-6);
		turned = Coordinates.perpendicular(Coordinates.getPoint(0, 2));
		assertEquals(-1, turned.x, 1e-6);
		assertEquals(0, turned.y, 1e-6);
	}
}
