/*
 * Builds a cloud-shaped overlay bitmap from a source image and an axis running from basePoint to
 * tipPoint. generateCloudBitmap casts 24 rays fanned around the two ends and samples colors along
 * each ray. It flags one run of points per ray that starts darker than a nearby reference (tuft)
 * sample. smoothSegmentFlags then evens out rays that disagree with their neighbors, and the
 * nearest and farthest kept point of each ray are strung into a closed outline. drawCloudBitmap
 * fills that outline at half scale and multiplies a cloud drawable into it; refineCloudBitmap
 * reshapes the outline and redraws, using direction, length and outline left by
 * generateCloudBitmap, so it must run after it.
 */
package apps.malladiinfotech.makemeold.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import apps.malladiinfotech.makemeold.R;
import apps.malladiinfotech.makemeold.helper_views.Coordinates;

import java.util.ArrayList;

public class CloudBuilder {


	/**
	 * Must be set before generateCloudBitmap; together they define the axis, its length and the
	 * anchors of the two ray fans.
	 */
	public Coordinates tipPoint;
	public Coordinates basePoint;
	public Coordinates originPoint;

	/**
	 * Read for its size and for color sampling; the output bitmap is half its width and height.
	 */
	public Bitmap sourceImage;

	/**
	 * Set by generateCloudBitmap from tipPoint minus basePoint, and read again by
	 * refineCloudBitmap.
	 */
	public float length;
	public Coordinates direction;

	/**
	 * 24 rays: indices 0 to 11 are anchored at basePoint, 12 to 23 at tipPoint.
	 */
	public ArrayList<CloudSegment> segments;

	public RgbColor primaryColor;
	public RgbColor secondaryColor;

	/**
	 * Ten reference points beside the axis; their averaged colors are the brightness each ray
	 * sample is compared with.
	 */
	public ArrayList<Coordinates> tuftPoints;
	public ArrayList<RgbColor> tuftColors;
	public Bounds bounds;
	/**
	 * Closed polygon in source-image coordinates, made from the first and last kept point of each
	 * ray; at most 48 points, since a ray with no kept point adds none.
	 */
	public ArrayList<Coordinates> outline;

	public Coordinates targetPoint;

	/**
	 * Moves the tuft line to the other side of the axis at half the distance: +0.25·length along
	 * the normal instead of −0.5·length.
	 */
	public boolean mirrored;

	public Bitmap generateCloudBitmap(Context context) {

		direction = Coordinates.subractCoordinates(tipPoint, basePoint);
		float angle = Coordinates.getThetaValue(direction);
		length = Coordinates.getLength(direction);

		// Limiting parameter
		double broadImageLimit = 0.62;
		float opposingImageLimit = 1.6f;
		float adjacentImageLimit = 1.3f;

		Coordinates normalDirection = Coordinates.normalize(Coordinates.perpendicular(direction));

		ImageStats stats = new ImageStats(sourceImage, 0.5f);

		Coordinates midPoint = Coordinates.getAverage(basePoint, tipPoint);
		// Box centered on the axis midpoint, 1.6·length wide and 1.3·length tall, raised by a
		// further 0.62·1.3·length; e.g. length 100 gives a 160 by 130 box whose top is about 146
		// above the midpoint. Only this region is handed to autoLevels.
		bounds = new Bounds(
				(int)(midPoint.x - length * opposingImageLimit / 2.0), 
				(int)(midPoint.y - length * adjacentImageLimit / 2.0 - length * broadImageLimit * adjacentImageLimit),
				(int)(length * opposingImageLimit), 
				(int)(length * adjacentImageLimit));
		stats.autoLevels(bounds);


		// The white point is measured over the whole image and turned into matchValue, the
		// threshold used to detect the first hit on each ray.
		float whitePoint = stats.findWhitePoint(new Bounds(0, 0, sourceImage.getWidth(), sourceImage.getHeight()));
		int matchValue;
		if ( whitePoint < 120 ) matchValue = 50;
		else if (whitePoint > 255 ) matchValue = 50;
		else matchValue = (int)FaceWarper.remapValue(whitePoint, 120, 255, 50, 50);

		segments = new ArrayList<CloudSegment>();
		// For all segments
		for( int i = 0; i < 24; i++) {

			Coordinates anchorPoint;
			char side;
			int indexOffset;
			float baseAngle;
			float angleFactor;

			if( i < 12 ) {
				anchorPoint = basePoint;
				side = 'L';
				indexOffset = 0;
				baseAngle = 180f;
				angleFactor = 1f;
			} else {
				anchorPoint = tipPoint;
				side = 'R'; 
				indexOffset = 12;
				baseAngle = 0f;
				angleFactor = -1f;
			}			

			// Twelve rays per end spread evenly over 155 degrees (about 14.1 degrees apart),
			// starting 25 degrees back from the base angle; angleFactor reverses the sweep for the
			// tip end.
			float angleIncrement = (float)Math.toRadians(155.0) * angleFactor / 11;
			float angleOffset = angle - (float)Math.toRadians(baseAngle) + (float)Math.toRadians(-25.0) * angleFactor;

			// Ray direction fanned out around the anchor point
			Coordinates referencePoint = Coordinates.normalize(Coordinates.fromAngle((i - indexOffset) * angleIncrement + angleOffset));
			// Choose initial point from anchor
			Coordinates startPoint = Coordinates.addCoordinates(anchorPoint, Coordinates.multiplyCoordinates(referencePoint, length * 0.65f));
			float radians = Coordinates.getThetaValue(direction) - Coordinates.getThetaValue(referencePoint);

			// Rays whose angle to the axis lies strictly between 0 and 90 degrees on the base
			// side, or above 90 degrees on the tip side, are replaced by the negated axis normal.
			if( side == 'L' && !(radians >= Math.PI / 2) && !(radians <= 0)
					|| side == 'R' && !(radians <= Math.PI / 2) ) {
				referencePoint = Coordinates.getNegativePoint(normalDirection);
			}

			Coordinates endPoint = Coordinates.addCoordinates(startPoint, Coordinates.multiplyCoordinates(referencePoint, length * 2));

			ArrayList<Coordinates> pointLibrary = new ArrayList<Coordinates>();
			ArrayList<RgbColor> sampleColors = new ArrayList<RgbColor>();

			// 16 samples run from startPoint, spaced 2·length/15 apart, so j=15 lands on endPoint;
			// each color averages a 12-by-12 box centered on the point.
			for (int j = 0; j < 16; j++) {
				Coordinates point = Coordinates.addCoordinates(startPoint, Coordinates.multiplyCoordinates(referencePoint, (length * 2) / 15 * j));
				pointLibrary.add(point);
				sampleColors.add(stats.averageColor(new Bounds(point.x-6, point.y-6, 12, 12)));
			}

			ArrayList<Boolean> pointBooleans = new ArrayList<Boolean>();

			// keep starts empty and gets exactly one flag per sample in the scan below, which
			// keeps it index-aligned with points.
			CloudSegment segment = new CloudSegment(this);
			segment.endPoint = endPoint;
			segment.startPoint = startPoint;
			segment.points = pointLibrary;
			segment.samples = sampleColors;
			segment.keep = pointBooleans;
			segments.add(segment);

		}

		tuftPoints = new ArrayList<Coordinates>();
		tuftColors = new ArrayList<RgbColor>();
		for( int i = 0; i < 10; i++) {


			float mirroringFactor = mirrored ? 0.5f : 1f;
			float invertingFactor = mirrored ? 1f : -1f;
			// Tuft points start 0.15·length behind basePoint and step 1.3·length/9 along the axis,
			// so i=9 ends 1.15·length past it; e.g. length 100 runs from −15 to 115.
			Coordinates point = Coordinates.addCoordinates(
					Coordinates.addCoordinates(
						Coordinates.addCoordinates(basePoint, Coordinates.multiplyCoordinates(normalDirection, mirroringFactor * (invertingFactor * length * 0.5f))), 
					Coordinates.multiplyCoordinates(Coordinates.normalize(direction), -(length * adjacentImageLimit - length) / 2)),
					Coordinates.multiplyCoordinates(Coordinates.normalize(direction), length * adjacentImageLimit / 9 * i)
					);

			tuftPoints.add(point);

			tuftColors.add(stats.averageColor( new Bounds( point.x - 6, point.y - 6, 12, 12 ) ));
		}

		// All sampling is done once this line runs, so any further averageColor call has to come
		// before it.
		stats.recycle();

		for( int i=0; i < 24; i++) {
			CloudSegment segment = segments.get(i);
			ArrayList<Coordinates> pointLibrary = segment.points;
			ArrayList<RgbColor> sampleColors = segment.samples;
			ArrayList<Boolean> pointBooleans = segment.keep;

			// 'S' while searching, 'H' after a hit, 'B' once stopped
			char scanState = 'S';

			int pointCount = pointLibrary.size();
			for( int j=0; j < pointCount; j++) {

				RgbColor pixelColor = sampleColors.get(j);
				Coordinates dupePoint = pointLibrary.get(j);

				// A sample outside the image stops the ray for good, because no state leads back
				// from 'B'; a point exactly at width or height still counts as inside.
				if (dupePoint.x < 0||
						dupePoint.y < 0 ||
						dupePoint.x > sourceImage.getWidth() ||
						dupePoint.y > sourceImage.getHeight()) scanState = 'B';

				boolean pointAdd;

				if( scanState == 'S' ) {
					// Compare with nearest tuft point
					int tuftSize = tuftPoints.size();
					int tuftElement=0;
					float tuftDistance=-1;

					// Picks the nearest tuft point; on equal distances the lower index wins
					// because the comparison is strict.
					for (int k = 0; k < tuftSize; k++) {
						Coordinates tuftPoint = tuftPoints.get(k);
						float distance = Coordinates.findDistance(dupePoint, tuftPoint);
						if ( tuftDistance == -1 || distance < tuftDistance ) {
							tuftDistance = distance;
							tuftElement = k;
						}
					}

					RgbColor nearestColor = tuftColors.get(tuftElement);
					int nearestTuftValue = (nearestColor.red + nearestColor.green + nearestColor.blue) / 3;
					int nearestPixelValue = (pixelColor.red + pixelColor.green + pixelColor.blue) / 3;

					// A hit needs the sample to be darker than its tuft reference by more than
					// matchValue in average gray; e.g. tuft 200 and sample 140 differ by 60, which
					// is a hit if matchValue is 50.
					if( nearestTuftValue - nearestPixelValue > matchValue ) {
						scanState = 'H';
						pointAdd = true;
					} else {
						pointAdd = false;
					}

				} else if (scanState == 'H') {
					// Keep the point while its color stays close to the average of the kept points

					int averageRed = pixelColor.red, averageGreen = pixelColor.green, averageBlue = pixelColor.blue;
					int countValues = 1;

					for( int k=0; k < j; k++) {
						if( !pointBooleans.get(k) ) continue;
						RgbColor keptColor = sampleColors.get(k);
						averageRed += keptColor.red;
						averageGreen += keptColor.green;
						averageBlue += keptColor.blue;
						countValues++;
					}

					RgbColor averageColor = new RgbColor();
					averageColor.red = averageRed / countValues;
					averageColor.green = averageGreen / countValues;
					averageColor.blue = averageBlue / countValues;

					int redDelta = 100, greenDelta = 100, blueDelta = 100;
					// Every channel must stay within 100 of that average; the first miss ends the
					// run, so each ray keeps at most one contiguous run.
					if( Math.abs(pixelColor.red - averageColor.red) < redDelta
							&& Math.abs(pixelColor.green - averageColor.green) < greenDelta
							&& Math.abs(pixelColor.blue - averageColor.blue) < blueDelta ) {
						pointAdd = true;

					} else {
						pointAdd = false;
						scanState = 'B';
					}
				} else {
					pointAdd = false;
				}


				pointBooleans.add(pointAdd);
			}
		}

		// Smoothing must run after every ray has all its flags and before the outline passes read
		// them.
		smoothSegmentFlags();


		// The four passes walk a ring: the nearest kept point of rays 0→11, the nearest of 23→12,
		// the farthest of 12→23, then the farthest of 11→0, which brings the polygon back near its
		// start.
		outline = new ArrayList<Coordinates>();

		// Top to Tip Inner Outline
		for( int i=0; i < 12; i++) {
			CloudSegment segment = segments.get(i);
			ArrayList<Boolean> pointBooleans = segment.keep;
			ArrayList<Coordinates> pointLibrary = segment.points;

			for (int j = 0, n = pointLibrary.size(); j < n; j++) {
				if (pointBooleans.get(j)) {
					Coordinates dupePoint = pointLibrary.get(j);
					outline.add(dupePoint);
					break;
				}
			}
		}


		// Tip to Top Outer Outline
		for( int i = 23; i >= 12; i--) {
			CloudSegment segment = segments.get(i);
			ArrayList<Boolean> pointBooleans = segment.keep;
			ArrayList<Coordinates> pointLibrary = segment.points;

			for (int j = 0, n = pointLibrary.size(); j < n; j++) {
				if (pointBooleans.get(j)) {
					Coordinates dupePoint = pointLibrary.get(j);
					outline.add(dupePoint);
					break;
				}
			}
		}

		// Outer Outline From Tip to back
		for( int i=12; i < 24; i++) {
			CloudSegment segment = segments.get(i);
			ArrayList<Boolean> pointBooleans = segment.keep;
			ArrayList<Coordinates> pointLibrary = segment.points;

			// Scanning from the end finds the farthest kept point on the ray.
			for (int j=pointLibrary.size()-1; j >= 0; j--) {
				if (pointBooleans.get(j)) {
					Coordinates dupePoint = pointLibrary.get(j);
					outline.add(dupePoint);
					break;
				}
			}
		}

		// Back to body Inner outline 
		for( int i=11; i >=0; i--) {
			CloudSegment segment = segments.get(i);
			ArrayList<Boolean> pointBooleans = segment.keep;
			ArrayList<Coordinates> pointLibrary = segment.points;

			for (int j=pointLibrary.size()-1; j >=0; j--) {
				if (pointBooleans.get(j)) {
					Coordinates dupePoint = pointLibrary.get(j);
					outline.add(dupePoint);
					break;
				} 
			}
		}

		return drawCloudBitmap(context);

	}


	public Bitmap drawCloudBitmap(Context context) {

		// The output is half the source size, so every outline coordinate is halved to match.
		int halfWidth = (int)( sourceImage.getWidth() * 0.5f );
		int halfHeight = (int)( sourceImage.getHeight() * 0.5f );

		Bitmap cloudBitmap = Bitmap.createBitmap( halfWidth, halfHeight, Bitmap.Config.ARGB_8888 );
		Canvas cloudCanvas = new Canvas(cloudBitmap);
		cloudCanvas.save();


		int numberOfPoints = outline.size();
		Paint cloudFill = new Paint();
		cloudFill.setFilterBitmap(true);
		cloudFill.setColor(Color.WHITE);
		cloudFill.setStyle(Paint.Style.FILL_AND_STROKE);
		cloudFill.setAntiAlias(true);

		Path fillPath = new Path();
		// The outline is filled opaque white first; where it crosses itself, the even-odd rule
		// leaves the overlap unfilled.
		fillPath.setFillType(Path.FillType.EVEN_ODD);
		for( int k=0; k < numberOfPoints; k++) {						
			Coordinates dupePoint = outline.get(k);
			if( k == 0 )
				fillPath.moveTo(dupePoint.x * 0.5f, dupePoint.y * 0.5f);
			else
				fillPath.lineTo(dupePoint.x * 0.5f, dupePoint.y * 0.5f);
		}
		fillPath.close();
		cloudCanvas.drawPath(fillPath, cloudFill);
		// MULTIPLY takes the product of source and destination alpha, so the stretched cloud
		// texture shows only where the white fill was drawn and stays transparent elsewhere,
		// including everywhere when the outline is empty.
		cloudFill.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));

		Bitmap cloudImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.cloud );
		cloudCanvas.drawBitmap(cloudImage, null, new Rect( 
				0, 0,
				(int)( halfWidth ), (int)( halfHeight )), 
				cloudFill);			

		cloudCanvas.restore();

		// Only the decoded drawable is recycled; the returned bitmap stays usable.
		cloudImage.recycle();

		return cloudBitmap;

	}


	/**
	 * Needs at least two outline points, because the middle pair reads index numberOfPoints/2-1.
	 */
	public Bitmap refineCloudBitmap(Context context) {

		int numberOfPoints = this.outline.size();

		// If the outline is empty: an empty layer at half the source size, as drawn otherwise
		if( numberOfPoints == 0 ) return Bitmap.createBitmap((int)( sourceImage.getWidth() * 0.5f ), (int)( sourceImage.getHeight() * 0.5f ), Bitmap.Config.ARGB_8888);


		// Variables
		Coordinates tail, head;
		// This is the same normal as in generateCloudBitmap; the head, tail and middle points are
		// each copied 2·length along it as folded candidates.
		Coordinates directionNormal = Coordinates.normalize(Coordinates.perpendicular(Coordinates.subractCoordinates(tipPoint, basePoint)));
		float angle1 = Coordinates.getThetaValue(direction);
		Coordinates tailNormal;
		Coordinates headNormal;

		// Lets fix upper part
		head = this.outline.get(numberOfPoints-1);
		headNormal = Coordinates.addCoordinates(head, Coordinates.multiplyCoordinates(directionNormal, 2 * length));
		tail = this.outline.get(0);
		tailNormal = Coordinates.addCoordinates(tail, Coordinates.multiplyCoordinates(directionNormal, 2 * length));
		// Angle of the chord from the last to the first point, taken relative to the axis and
		// converted to degrees.
		float angle2 = Coordinates.getThetaValue(Coordinates.subractCoordinates(tail, head));
		angle2 -= angle1;
		angle2 = (float) Math.toDegrees(angle2);

		// Fix base
		Coordinates midTail = this.outline.get(numberOfPoints/2);
		Coordinates midTailNormal = Coordinates.addCoordinates(midTail, Coordinates.multiplyCoordinates(directionNormal, 2 * length));
		Coordinates midHead = this.outline.get(numberOfPoints/2-1);
		Coordinates midHeadNormal = Coordinates.addCoordinates(midHead, Coordinates.multiplyCoordinates(directionNormal, 2 * length));
		float angle3 = Coordinates.getThetaValue(Coordinates.subractCoordinates(midHead, midTail));
		angle3 -= angle1;
		angle3 = (float) Math.toDegrees(angle3);


		// Fold the upper part when its angle is below 30 degrees
		if( angle2 < 30 ) {
			// Appending headNormal grows the outline, so the pairing loop below uses the new size.
			this.outline.add(headNormal);
			this.outline.set(0, tailNormal);
		}
		// Fold the lower part when its angle is above 160 or below 0 degrees
		if( angle3 > 160 || angle3 < 0 ) {
			// Each middle point is replaced by its own folded point.
			this.outline.set(numberOfPoints/2, midTailNormal);
			this.outline.set(numberOfPoints/2-1, midHeadNormal);
		}

		// Simulate the borderline of cloud image 
		numberOfPoints = this.outline.size();
		// Pairs point i with its mirror z-i and rewrites only the second-half point, so no p1 read
		// here has been changed by the loop. The mirror moves to 2·length from p1 along p1→p2;
		// e.g. p1 (0,0), p2 (3,4) and length 10 give (12,16).
		for(int i=0, x = numberOfPoints; i < x/2; i++) {
			int z = x-1;
			Coordinates p1 = this.outline.get(i);
			Coordinates p2 = this.outline.get(z-i);
			Coordinates directionClone;
			// Angle=0. Exception
			if( Coordinates.isEqual(p1, p2) ) {
				// For a coincident pair, p2−p1 would be zero, so the direction is taken from the
				// axis midpoint to p2 instead.
				directionClone = Coordinates.subractCoordinates(p2, Coordinates.getAverage(basePoint, tipPoint));
			} else {
				directionClone = Coordinates.subractCoordinates(p2, p1);
			}				
			directionClone = Coordinates.normalize(directionClone);
			// Elongated the tips
			directionClone = Coordinates.addCoordinates(p1, Coordinates.multiplyCoordinates(directionClone, 2 * length));
			this.outline.set(z-i, directionClone);
		}

		return drawCloudBitmap(context);
		

	}

	/**
	 * Works on starts and counts gathered before any rewrite, so a rewritten ray never affects its
	 * neighbors. startPixel is the first kept index, or -1 if none; segmentSize starts at -1, and
	 * the closing increment turns it into the kept count.
	 */
	public void smoothSegmentFlags() {

		ArrayList<Integer> segmentSizes = new ArrayList<Integer>();
		ArrayList<Integer> startPixels = new ArrayList<Integer>();

		for( int i=0; i < 24; i++) {

			CloudSegment segment = segments.get(i);
			ArrayList<Coordinates> pointList = segment.points;
			ArrayList<Boolean> booleanList = segment.keep;
			int segmentSize = -1;
			int startPixel = -1;

			for( int j=0, z = pointList.size(); j < z; j++) {

				if( booleanList.get(j) ){
					if( startPixel==-1 ) startPixel = j;
					segmentSize++;
				}

			}
			
			segmentSize++;	// Now represents true value
			segmentSizes.add(segmentSize);
			startPixels.add(startPixel);
		}


		// Visits rays in ring order through mirrorIndex: 0 to 11, then 23 down to 12, so the base
		// and tip fans join between 11 and 23.
		for( int i=0; i < 24; i++) {
			int realIndex = mirrorIndex(i);
			CloudSegment currentSegment = segments.get(realIndex);
			ArrayList<Boolean> booleans = currentSegment.keep;
			
			// Positions 0 and 23 (rays 0 and 12) lack a neighbor on one side and are never
			// changed.
			if( i <= 0 || i >= 23 ) continue;
			

			int priorRealIndex = mirrorIndex(i-1);
			int nextRealIndex = mirrorIndex(i+1);

			int priorStartPixel = startPixels.get(priorRealIndex);
			int startPixel = startPixels.get(realIndex);
			int nextStartPixel = startPixels.get(nextRealIndex);
			
			// Acts only when both neighbors start within one index of each other and this ray
			// starts more than 2 away from their average; e.g. neighbors at 3 and 4 and this ray
			// at 9 give an average of 3 and a gap of 6, so the ray is rewritten.
			if( Math.abs(nextStartPixel - priorStartPixel) >= 2 ) continue;
			int acceptedStartPixel = (nextStartPixel + priorStartPixel) / 2;
			
			if( Math.abs( acceptedStartPixel - startPixel ) <= 2 ) continue;
			
			int priorSize = segmentSizes.get(priorRealIndex);
			int nextSize = segmentSizes.get(nextRealIndex);
			
			int acceptedSize = (nextSize + priorSize) / 2;
			
			// The flags become one run that starts at the prior neighbor's start and has the
			// neighbors' average length; e.g. sizes 5 and 7 give indices 3 to 8 true.
			for( int j=0, n = booleans.size(), z=priorStartPixel+acceptedSize; j < n; j++) {
				if( j >= priorStartPixel && j < z ) booleans.set(j, true);
				else booleans.set(j, false);
			}

		}

		
	}

	/**
	 * Maps 12..23 onto 23..12 (12→23, 23→12) and leaves 0..11 unchanged.
	 */
	public int mirrorIndex( int currentIndex ) {
		return currentIndex > 11 ? 24 - (currentIndex - 11) : currentIndex;
	}

}
