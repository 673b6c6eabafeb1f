/*
 * Runs ImageStats, CloudBuilder and ImageCompositor on small bitmaps under Robolectric. The level,
 * colour-transfer and shadow tests each wrap a bitmap in ImageStats, call one operation, and read
 * pixels back through toBitmap(). The cloud tests share builder(), which sets up the TestPhotos
 * face with base and tip points near its eyes; generateCloudBitmap and then refineCloudBitmap
 * produce the two layers that the compositor takes.
 */
package apps.malladiinfotech.makemeold.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import apps.malladiinfotech.makemeold.TestPhotos;
import apps.malladiinfotech.makemeold.helper_views.Coordinates;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ImageStatsTest {

	@Test
	public void autoLevelsStretchesTheRegionsRangeWithoutBinarising() {
		Bitmap ramp = Bitmap.createBitmap(101, 20, Bitmap.Config.ARGB_8888);
		for (int x = 0; x <= 100; x++) {
			for (int y = 0; y < 20; y++) {
				// The grey ramp runs from 60 to 160 across x, so stretching the region's range
				// should map 60 to 0 and 160 to 255.
				ramp.setPixel(x, y, Color.rgb(60 + x, 60 + x, 60 + x));
			}
		}
		// A single partly transparent pixel shows that levelling keeps alpha.
		ramp.setPixel(0, 19, Color.argb(64, 60, 60, 60));
		ImageStats stats = new ImageStats(ramp);
		stats.autoLevels(new Rect(0, 0, 101, 20));
		Bitmap levelled = stats.toBitmap();
		assertEquals(0, Color.red(levelled.getPixel(0, 0)));
		// Column 50 holds grey 110, halfway through 60..160, so it must land near 127 rather than
		// being pushed to 0 or 255.
		assertEquals(127, Color.red(levelled.getPixel(50, 0)), 3);
		assertEquals(255, Color.red(levelled.getPixel(100, 0)));
		assertEquals(64, Color.alpha(levelled.getPixel(0, 19)));
	}

	@Test
	public void colorTransferTintsFromTheLeftPlateToTheRightPlate() {
		Bitmap plain = Bitmap.createBitmap(20, 2, Bitmap.Config.ARGB_8888);
		plain.eraseColor(Color.rgb(150, 120, 120));
		ImageStats stats = new ImageStats(plain);
		// The left plate is reddish and the right bluish, so across the 20 px width the left end
		// must end up more than 40 higher in red minus blue than the right end.
		stats.applyColorTransfer(new RgbColor(220, 100, 100), new RgbColor(100, 100, 220), 1f, 135, 135);
		Bitmap tinted = stats.toBitmap();
		int left = tinted.getPixel(0, 0), right = tinted.getPixel(19, 0);
		assertTrue(Color.red(left) - Color.blue(left) > Color.red(right) - Color.blue(right) + 40);

		stats = new ImageStats(plain);
		// With equal plates there is nothing to blend between, so both ends must come out
		// identical.
		stats.applyColorTransfer(new RgbColor(220, 100, 100), new RgbColor(220, 100, 100), 1f, 135, 135);
		tinted = stats.toBitmap();
		assertEquals(tinted.getPixel(0, 0), tinted.getPixel(19, 0));

		// sampled at half size, each half's lightness is still read from its own half
		Bitmap halves = Bitmap.createBitmap(40, 2, Bitmap.Config.ARGB_8888);
		halves.eraseColor(Color.rgb(200, 200, 200));
		for (int x = 0; x < 40; x++) {
			// x / 2 and x % 2 paint both rows of the left 20 columns dark grey (100) and leave the
			// right 20 light (200).
			halves.setPixel(x / 2, x % 2, Color.rgb(100, 100, 100));
		}
		// Although the two ends start at 100 and 200, both must read near 150 afterwards, which
		// holds only if each end's lightness is measured from its own half.
		stats = new ImageStats(halves, 0.5f);
		stats.applyColorTransfer(new RgbColor(100, 100, 100), new RgbColor(101, 101, 101), 1f, 150, 150);
		tinted = stats.toBitmap();
		assertEquals(150, Color.red(tinted.getPixel(0, 0)), 5);
		assertEquals(150, Color.red(tinted.getPixel(19, 0)), 10);
	}

	@Test
	public void adjustShadowsLeavesWhatTheMaskDoesNotCover() {
		Bitmap grey = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
		grey.eraseColor(Color.rgb(100, 100, 100));
		Bitmap mask = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
		// A new bitmap starts fully transparent, so only pixel 1 is covered by the mask.
		mask.setPixel(1, 0, Color.WHITE);
		ImageStats stats = new ImageStats(grey);
		stats.setMask(mask);
		// The covered grey 100 rises to 150, while the uncovered pixel must stay at 100.
		stats.adjustShadows(-0.5f, 200);
		Bitmap adjusted = stats.toBitmap();
		assertEquals(100, Color.red(adjusted.getPixel(0, 0)));
		assertEquals(150, Color.red(adjusted.getPixel(1, 0)));
	}

	private static CloudBuilder builder(Bitmap face) {
		CloudBuilder builder = new CloudBuilder();
		builder.sourceImage = face;
		// Base and tip sit near the eye centres of the 320 x 470 test face, 198.4 - 121.6 = 76.8
		// px apart on one horizontal line.
		builder.basePoint = Coordinates.getPoint(121.6f, 188f);
		builder.tipPoint = Coordinates.getPoint(198.4f, 188f);
		return builder;
	}

	@Test
	public void cloudBuilderOutlinesTheDarkHairAboveTheForehead() {
		Bitmap cloud = builder(TestPhotos.face(320, 470)).generateCloudBitmap(RuntimeEnvironment.getApplication());
		// A 320 px photo yields a 160 px wide cloud; (80, 42) falls on hair and must be opaque,
		// while the two lower points must be clear.
		assertEquals(160, cloud.getWidth());
		assertEquals(255, Color.alpha(cloud.getPixel(80, 42)));
		assertEquals(0, Color.alpha(cloud.getPixel(80, 75)));
		assertEquals(0, Color.alpha(cloud.getPixel(80, 175)));

		Bitmap bald = TestPhotos.face(320, 470);
		for (int x = 0; x < 320; x++) {
			for (int y = 0; y < 470; y++) {
				// Repainting every pixel that exactly matches the hair colour with skin removes
				// all dark hair, so the outline must come back empty.
				if (bald.getPixel(x, y) == TestPhotos.HAIR) bald.setPixel(x, y, TestPhotos.SKIN);
			}
		}
		CloudBuilder none = builder(bald);
		none.generateCloudBitmap(RuntimeEnvironment.getApplication());
		assertTrue(none.outline.isEmpty());
	}

	@Test
	public void refiningFoldsBothMiddlePointsOfABaseThatTurnsBack() {
		CloudBuilder builder = builder(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
		builder.direction = Coordinates.subractCoordinates(builder.tipPoint, builder.basePoint);
		// 76.8 is the base-to-tip distance set in builder().
		builder.length = 76.8f;
		// The middle two points rise to y 50 and then fall back to 60, giving a base that turns
		// back on itself.
		builder.outline = new ArrayList<Coordinates>(Arrays.asList(Coordinates.getPoint(100, 80),
				Coordinates.getPoint(150, 50), Coordinates.getPoint(150, 60), Coordinates.getPoint(100, 70)));
		builder.refineCloudBitmap(RuntimeEnvironment.getApplication());
		assertEquals(150, builder.outline.get(1).x, 0.01f);
		// Point 1 keeps its x and moves to 50 + 2 * 76.8 = 203.6.
		assertEquals(50 + 2 * 76.8f, builder.outline.get(1).y, 0.01f);
	}

	@Test
	public void compositorGreysTheHairUnderTheCloudAndLeavesTheFace() {
		Bitmap face = TestPhotos.face(320, 470);
		CloudBuilder builder = builder(face);
		Bitmap cloud = builder.generateCloudBitmap(RuntimeEnvironment.getApplication());
		Bitmap reflective = builder.refineCloudBitmap(RuntimeEnvironment.getApplication());
		Bitmap composed = new ImageCompositor().compose(face, cloud, reflective, RuntimeEnvironment.getApplication());
		// compose must leave all three of its inputs unrecycled.
		assertFalse(face.isRecycled() || cloud.isRecycled() || reflective.isRecycled());

		int hair = composed.getPixel(160, 85);
		// Hair at (160, 85) lies above the skin oval's top at 110; it must gain more than 60 in
		// red and keep less than half its red-minus-blue of 30.
		assertTrue(Color.red(hair) > Color.red(TestPhotos.HAIR) + 60);
		assertTrue(Color.red(hair) - Color.blue(hair) < (Color.red(TestPhotos.HAIR) - Color.blue(TestPhotos.HAIR)) / 2);
		// These three points lie inside the skin oval, clear of the eyes and mouth, and must keep
		// the exact skin colour.
		for (int[] cheek : new int[][] { { 110, 260 }, { 210, 260 }, { 160, 340 } }) {
			assertEquals(TestPhotos.SKIN, composed.getPixel(cheek[0], cheek[1]));
		}
	}
}
