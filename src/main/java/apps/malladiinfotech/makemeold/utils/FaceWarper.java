/*
 * Ages a face photo in several passes that share static state. warpImage builds a WarpScene grid
 * and has computeMeshPoints add strokes and blobs around the eyes, mouth and chin read from
 * FacePositions. It then remaps the grid's points into pixels and draws the output of
 * createWarpedFace through that grid with drawBitmapMesh. createWarpedFace runs
 * computeFaceRegions, which stores sampled skin colours and brightness in static fields.
 * drawFeatures then multiplies eight recoloured textures onto the image, desaturates it and
 * adjusts its shadows, and saveResult writes the result and the source. computeMeshPoints must run
 * before drawFeatures, and computeFaceRegions before drawFeature, because the later steps read the
 * positions, angle, colours and levels that the earlier ones store.
 */
package apps.malladiinfotech.makemeold.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.Log;

import apps.malladiinfotech.makemeold.R;
import apps.malladiinfotech.makemeold.SessionManager;
import apps.malladiinfotech.makemeold.helper_views.Coordinates;
import apps.malladiinfotech.makemeold.helper_views.FacePositions;

public class FaceWarper {

  /**
   * Anchor fractions passed to drawOverlay: each texture rectangle starts at minus its width times
   * x and minus its height times y from the translated origin. So (0.57, 0.09) puts the left eye
   * texture 57% of its width left of the eye point and 9% of its height up, in the rotated frame.
   */
  private static final Coordinates leftEyeOffset = Coordinates.getCoordinatePoint(0.57F, 0.09F);
  private static final Coordinates rightEyeOffset = Coordinates.getCoordinatePoint(0.42F, 0.08F);
  private static final Coordinates foreheadOffset = Coordinates.getCoordinatePoint(0.52F, 1.33F);
  private static final Coordinates browOffset = Coordinates.getCoordinatePoint(0.55F, 1.35F);
  /**
   * An x above 1 places the whole texture left of its anchor: with a width of 100 the rectangle
   * runs from -121 to -21 beside the mouth point where the cheeks are drawn.
   */
  private static final Coordinates leftCheekOffset =
      Coordinates.getCoordinatePoint(1.21F, 0.71F);
  /**
   * A negative x puts the texture right of the anchor: with a width of 100 it spans 23 to 123.
   */
  private static final Coordinates rightCheekOffset =
      Coordinates.getCoordinatePoint(-0.23F, 0.7F);
  private static final Coordinates mouthOffset = Coordinates.getCoordinatePoint(0.51F, 0.56F);
  private static final Coordinates noseOffset = Coordinates.getCoordinatePoint(0.5F, 0.42F);
  /**
   * Passed as the strength argument to every applyColorTransfer call in drawFeature.
   */
  private static float blendStrength = 0.6F;
  /**
   * Side codes compared in drawFeature to choose whether one side's colour and grey are used
   * across a whole texture; centerSide matches neither branch and keeps both.
   */
  private static int leftSide = 1;
  private static int rightSide = 2;
  private static int centerSide = 3;

  /**
   * Skin colours and brightness sampled by computeFaceRegions and read by createWarpedFace and
   * drawFeature; the colours are null until computeFaceRegions has run.
   */
  private static RgbColor leftSkinColor;
  private static RgbColor rightSkinColor;
  private static int leftBrightness;
  private static int rightBrightness;
  /**
   * Sampling rectangles built by computeFaceRegions in the source image's own coordinates, with y
   * not flipped.
   */
  private static Bounds leftEyeRect;
  private static Bounds leftCheekRect;
  private static Bounds rightEyeRect;
  private static Bounds rightCheekRect;
  private static Bounds leftBrowRect;
  private static Bounds leftNoseRect;
  private static Bounds rightBrowRect;
  private static Bounds rightNoseRect;
  /**
   * Eye positions in a y-up frame (height minus image y), set by computeMeshPoints and read by
   * drawFeatures, which turns them back with canvas height minus y.
   */
  private static Coordinates leftEyePos;
  private static Coordinates rightEyePos;
  /**
   * Negated eye-line angle in degrees, applied with Canvas.rotate before each texture is drawn.
   */
  private static float rotationAngle;
  /**
   * Average lightness of the whole source, set in computeFaceRegions and passed to adjustShadows
   * at the end of drawFeatures.
   */
  private static int maskOffset;

  /**
   * Same y-up frame as leftEyePos; drawFeatures anchors the cheek and mouth textures here.
   */
  private static Coordinates mouthPos;

  /**
   * Used in this class only by computeMeshPoints, for the jaw strokes.
   */
  private static Coordinates chinPos;
  /**
   * Package-visible flag set by computeFaceRegions when the cheek patches differ too much from the
   * brow samples; createWarpedFace hands it to CloudBuilder. drawFeature has a parameter of the
   * same name that hides this field.
   */
  static boolean mirrored;

  /**
   * Any exception, including one from saveResult, is printed and swallowed, so callers get no sign
   * of failure.
   */
  public static void warpImage(Context context, int width, int height) {
    try {
      // One grid cell per 30 pixels of width in both directions: an image 600 px wide gives a 20
      // by 20 grid whatever its height.
      int numSegments = width / 30;
      WarpScene scene = new WarpScene(width, height);
      scene.setSize(new BitmapSize(numSegments, numSegments));
      // The scene must be sized and built before computeMeshPoints adds strokes and blobs to it.
      scene.build();
      computeMeshPoints(context, scene, width, height);
      String active_face = Util.getStartImageName();
      Bitmap src = Util.DecodeFileToBitmap(Util.temppath + active_face);
      Bitmap bitmapResult = Bitmap.createBitmap(width, height, src.getConfig());
      Canvas c = new Canvas(bitmapResult);
      Paint paint = new Paint();
      paint.setFilterBitmap(true);
      paint.setAntiAlias(true);
      // orig is the mesh's own array rather than a copy, so the loops below rewrite
      // scene.mesh.points in place; temp keeps the values they read from.
      float[] orig = scene.mesh.points;
      float[] temp = orig.clone();

      //reflect vertical (x is also mirrored horizontally)
      for (int i = 0; i < scene.rows+1; i++) {
        // Point (i, j) takes x from (rows-i, columns-j) and y from (rows-i, j). After the next
        // loop x also comes from (rows-i, j), so the net effect reverses the row order: with rows
        // = 2, row 0 gets row 2's coordinates and row 1 is unchanged.
        for (int j = 0; j < scene.columns+1; j++) {
          int p0 = i * (scene.columns+1) + j;
          p0 = p0 * 2;
          int p1 = p0 + 1;

          int op0 = (scene.rows-i) * (scene.columns+1) + (scene.columns-j);
          op0 = op0 * 2;
          int op1 = ((scene.rows-i) * (scene.columns+1) + j) * 2 + 1;

          orig[p0] = temp[op0];
          orig[p1] = temp[op1];
        }
      }

      //reflect horizontal
      temp = orig.clone();
      // temp is cloned again because this pass must read the first pass's output; only x changes,
      // taken from the mirrored column columns-j of the same row.
      for (int i = 0; i < scene.rows+1; i++) {
        for (int j = 0; j < scene.columns+1; j++) {
          int p0 = i * (scene.columns+1) + j;
          p0 = p0 * 2;

          int op0 = i * (scene.columns+1) + (scene.columns-j);
          op0 = op0 * 2;

          orig[p0] = temp[op0];
        }
      }

      //shift points to bitmap size
      for (int i = 0; i < scene.rows+1; i++) {
        // Maps mesh values in -1..1 to pixels: x -1 becomes 0 and 1 becomes width, while y is
        // flipped so 1 becomes 0 and -1 becomes height. With width 600, x = 0.5 lands at 450.
        for (int j = 0; j < scene.columns+1; j++) {
          int p0 = i * (scene.columns+1) + j;
          p0 = p0 * 2;
          int p1 = p0 + 1;
          orig[p0] = (orig[p0]/2.0f + 0.5f) * width;
          orig[p1] = height - ((orig[p1]/2.0f + 0.5f) * height);
        }
      }
      // Builds the composited face and fills the skin colour and brightness fields that
      // drawFeatures needs; src is recycled only after this returns.
      Bitmap warpedBitmap = createWarpedFace(context, width, height, src);
      src.recycle();
      // drawBitmapMesh reads (columns+1)*(rows+1) x,y pairs, the layout the loops above index;
      // colors is null, so no per-vertex colours are applied.
      c.drawBitmapMesh(warpedBitmap, scene.columns, scene.rows, orig, 0, null, 0, paint);
      warpedBitmap.recycle();
      // c draws into bitmapResult, which drawFeatures recycles and replaces, so the returned
      // bitmap must be kept.
      bitmapResult = drawFeatures(context, width, height, c, bitmapResult);
      saveResult(context, width, height, bitmapResult);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Converts the landmarks to a y-up frame and stores them for drawFeatures, then adds deformation
   * strokes and blobs to scene in groups, each preceded by setStage and sometimes setStrength.
   */
  public static void computeMeshPoints(Context context, WarpScene scene, int width,
      int height) {
    BitmapSize imageSize = new BitmapSize(width, height);

    FacePositions af = FacePositions.getInstance();

    Coordinates orig_left_eye_pos = Coordinates.getPoint(af.getLeftEye().x, af.getLeftEye().y);
    Coordinates orig_right_eye_pos = Coordinates.getPoint(af.getRightEye().x, af.getRightEye().y);
    Coordinates orig_mouth_pos = Coordinates.getPoint(af.getMouth().x, af.getMouth().y);
    Coordinates orig_chin_pos = Coordinates.getPoint(af.getChin().x, af.getChin().y);

    Log.d("MakeMeOld", "imageSize width = " + imageSize.width + " height = " + imageSize.height);
    // Flip to y-up: with height 800, an eye at image y 300 becomes 500.
    leftEyePos = Coordinates.getPoint(orig_left_eye_pos.x, imageSize.height - orig_left_eye_pos.y);
    rightEyePos =
        Coordinates.getPoint(orig_right_eye_pos.x, imageSize.height - orig_right_eye_pos.y);
    mouthPos = Coordinates.getPoint(orig_mouth_pos.x, imageSize.height - orig_mouth_pos.y);
    chinPos = Coordinates.getPoint(orig_chin_pos.x, imageSize.height - orig_chin_pos.y);


    // diffEyes runs from the left eye to the right eye and is used without normalising as
    // normEyes, so every normEyes multiple below scales with eye distance: with eyes 100 px apart,
    // 0.8 of it is an 80 px shift.
    Coordinates diffEyes = Coordinates.subractCoordinates(rightEyePos, leftEyePos);
    float betweenEyes = Coordinates.findDistance(leftEyePos, rightEyePos);
    Coordinates normEyes = diffEyes;
    // Converted to degrees because Canvas.rotate takes degrees.
    float angle = (float) Math.toDegrees(Coordinates.getThetaValue(normEyes));
    rotationAngle = -angle;

    Coordinates eyesCenter = Coordinates.getAverage(rightEyePos, leftEyePos);
    // centerOfFace points from the eye midpoint to the mouth; its fractions move points toward or
    // away from the mouth.
    Coordinates centerOfFace = Coordinates.subractCoordinates(mouthPos, eyesCenter);

    // These lengths size the stroke arguments: with the mouth 120 px from the eye midpoint, a 0.38
    // factor passes 45.6 as the stroke's last argument.
    float centerToMouth = Coordinates.findDistance(eyesCenter, mouthPos);
    float mouthToChin = Coordinates.findDistance(mouthPos, chinPos);
    Log.d("MakeMeOld", "scene = " + scene);
    scene.setStrength(0.7f);
    scene.setStage(3);

    {
      //end
      Coordinates start = chinPos;
      start = Coordinates.addCoordinates(start, Coordinates.multiplyCoordinates(normEyes, -0.8f));
      start =
          Coordinates.addCoordinates(start, Coordinates.multiplyCoordinates(Coordinates.perpendicular(centerOfFace), -0.8f * mouthToChin));
      Coordinates end = start;
      start =
          Coordinates.addCoordinates(start, Coordinates.multiplyCoordinates(Coordinates.perpendicular(centerOfFace), 0.2f * mouthToChin));
      start = Coordinates.addCoordinates(start, Coordinates.multiplyCoordinates(normEyes, -0.05f));
      scene.addStroke(end, start, 0.38f * centerToMouth);


    }
    scene.setStage(2);
    //end
    {
      Coordinates pos = leftEyePos;
      pos = Coordinates.addCoordinates(pos, Coordinates.multiplyCoordinates(centerOfFace, 0.6f));
      pos = Coordinates.addCoordinates(pos, Coordinates.multiplyCoordinates(normEyes, -0.25f));
      pos = Coordinates.addCoordinates(pos, Coordinates.multiplyCoordinates(normEyes, -0.06f));
      pos = Coordinates.addCoordinates(pos, Coordinates.multiplyCoordinates(centerOfFace, 0.09f));
      // The blob is centred on the eye point itself with size 0.4 of the eye distance, 40 for eyes
      // 100 apart; endBlob closes it before the stage changes.
      scene.addBlob(leftEyePos, 0.4f * betweenEyes);
    }
    scene.endBlob();
    scene.setStage(3);
    //end
    {
      // Mirror of the first jaw stroke on the right-eye side: the normEyes factors change sign
      // while the perpendicular offsets stay the same.
      Coordinates start = chinPos;
      start =
          Coordinates.addCoordinates(start, Coordinates.multiplyCoordinates(normEyes, 0.8f));
      start =
          Coordinates.addCoordinates(start, Coordinates.multiplyCoordinates(Coordinates.perpendicular(centerOfFace), -0.8f * mouthToChin));
      Coordinates end = start;
      start =
          Coordinates.addCoordinates(start, Coordinates.multiplyCoordinates(Coordinates.perpendicular(centerOfFace), 0.2f * mouthToChin));
      start = Coordinates.addCoordinates(start, Coordinates.multiplyCoordinates(normEyes, 0.05f));
      scene.addStroke(end, start, 0.38f * centerToMouth);


    }
    scene.setStage(2);
    //end
    {
      Coordinates pos = rightEyePos;
      pos = Coordinates.addCoordinates(pos, Coordinates.multiplyCoordinates(centerOfFace, 0.6f));
      pos = Coordinates.addCoordinates(pos, Coordinates.multiplyCoordinates(normEyes, 0.25f));
      pos = Coordinates.addCoordinates(pos, Coordinates.multiplyCoordinates(normEyes, 0.06f));
      pos = Coordinates.addCoordinates(pos, Coordinates.multiplyCoordinates(centerOfFace, 0.09f));
      scene.addBlob(rightEyePos, 0.4f * betweenEyes);
    }
    scene.endBlob();
    scene.setStage(1);
    scene.setStrength(1.0f);
    // Ten columns of paired strokes across the mouth: the sideways offset starts at -betweenEyes/2
    // and steps by betweenEyes/12, so with eyes 120 apart it runs -60, -50 and so on up to 30 at i
    // = 9, giving 20 strokes in all.
    for (int i = 0; i < 10; i++) {

      {
        Coordinates start = mouthPos;
        start =
            Coordinates.addCoordinates(start, Coordinates.multiplyCoordinates(Coordinates.perpendicular(normEyes), -betweenEyes / 2.0f));
        start =
            Coordinates.addCoordinates(start, Coordinates.multiplyCoordinates(Coordinates.perpendicular(normEyes), (betweenEyes / 12.0f) * i));
        // The first stroke starts 0.2 centerOfFace toward the eyes and runs 0.025 back toward the
        // mouth; the second starts 0.4 further on, 0.2 past the mouth, and runs 0.04 back.
        start = Coordinates.addCoordinates(start, Coordinates.multiplyCoordinates(centerOfFace, -0.2f));

        Coordinates end = Coordinates.addCoordinates(start, Coordinates.multiplyCoordinates(centerOfFace, 0.025f));

        scene.addStroke(start, end, 0.15f * centerToMouth);
        start = Coordinates.addCoordinates(start, Coordinates.multiplyCoordinates(centerOfFace, 0.4f));
        end = Coordinates.addCoordinates(start, Coordinates.multiplyCoordinates(centerOfFace, -0.04f));
        scene.addStroke(start, end, 0.15f * centerToMouth);
      }
    }
    scene.setStage(1);
    scene.setStrength(1.0f);

    {
      // Outer-corner strokes: each eye point is moved 0.3 of normEyes outward and 0.1 centerOfFace
      // away from the mouth, and a short stroke of 0.04 centerOfFace runs toward the mouth.
      Coordinates start = leftEyePos;

      start = Coordinates.addCoordinates(start, Coordinates.multiplyCoordinates(normEyes, -0.3f));
      start = Coordinates.addCoordinates(start, Coordinates.multiplyCoordinates(centerOfFace, -0.1f));

      Coordinates end = Coordinates.addCoordinates(start, Coordinates.multiplyCoordinates(centerOfFace, 0.04f));

      scene.addStroke(start, end, 0.24f * centerToMouth);

      start = rightEyePos;

      start = Coordinates.addCoordinates(start, Coordinates.multiplyCoordinates(normEyes, 0.3f));
      start = Coordinates.addCoordinates(start, Coordinates.multiplyCoordinates(centerOfFace, -0.1f));

      end = Coordinates.addCoordinates(start, Coordinates.multiplyCoordinates(centerOfFace, 0.04f));

      scene.addStroke(start, end, 0.24f * centerToMouth);

    }
    {
      Coordinates start;

      // Points 0.3 centerOfFace away from the mouth and 0.42 of normEyes outward from each eye,
      // with strokes 0.06 centerOfFace long.
      start = leftEyePos;
      start = Coordinates.addCoordinates(start, Coordinates.multiplyCoordinates(centerOfFace, -0.3f));
      start = Coordinates.addCoordinates(start, Coordinates.multiplyCoordinates(normEyes, -0.42f));

      Coordinates end = Coordinates.addCoordinates(start, Coordinates.multiplyCoordinates(centerOfFace, 0.06f));

      scene.addStroke(start, end, 0.3f * centerToMouth);

      start = rightEyePos;

      start = Coordinates.addCoordinates(start, Coordinates.multiplyCoordinates(centerOfFace, -0.3f));
      start = Coordinates.addCoordinates(start, Coordinates.multiplyCoordinates(normEyes, 0.42f));

      end = Coordinates.addCoordinates(start, Coordinates.multiplyCoordinates(centerOfFace, 0.06f));

      scene.addStroke(start, end, 0.3f * centerToMouth);

    }
    {
      Coordinates start ;

      // The normEyes and end factors are 0, so start is the eye moved 0.15 centerOfFace away from
      // the mouth and end equals start.
      start = leftEyePos;
      start = Coordinates.addCoordinates(start, Coordinates.multiplyCoordinates(centerOfFace, -0.15f));
      start = Coordinates.addCoordinates(start, Coordinates.multiplyCoordinates(normEyes, 0));

      Coordinates end = Coordinates.addCoordinates(start, Coordinates.multiplyCoordinates(centerOfFace, 0));

      scene.addStroke(start, end, 0.15f * centerToMouth);

      start = rightEyePos;

      start = Coordinates.addCoordinates(start, Coordinates.multiplyCoordinates(centerOfFace, -0.15f));
      start = Coordinates.addCoordinates(start, Coordinates.multiplyCoordinates(normEyes, 0));

      end = Coordinates.addCoordinates(start, Coordinates.multiplyCoordinates(centerOfFace, 0));

      scene.addStroke(start, end, 0.15f * centerToMouth);

    }
  }

  /**
   * Samples skin colour and brightness from src into the static fields, using rectangles sized
   * from the eye distance and placed around each eye in unflipped image coordinates.
   */
  public static void computeFaceRegions(Context context, int width, int height, Bitmap src) {
    FacePositions af = FacePositions.getInstance();
    Coordinates le = Coordinates.getPoint(af.getLeftEye().x, af.getLeftEye().y);
    Coordinates re = Coordinates.getPoint(af.getRightEye().x, af.getRightEye().y);
    Coordinates diffEyes = Coordinates.subractCoordinates(re, le);
    Coordinates normEyes = Coordinates.normalize(diffEyes);
    BitmapSize imsize = new BitmapSize(width, height);
    Coordinates p1 = Coordinates.getPoint(le.x, imsize.height - le.y);
    Coordinates p2 = Coordinates.getPoint(re.x, imsize.height - re.y);
    // dist comes from the y-flipped points, and flipping y leaves the distance between the eyes
    // unchanged.
    diffEyes = Coordinates.subractCoordinates(p2, p1);
    float dist = Coordinates.getLength(diffEyes);


    ImageStats myLab = new ImageStats(src, 0.5f);

    // Sizes scale with eye distance: at dist 100 each rectangle is 60 by 24, and the cheek centres
    // sit 40 along the perpendicular from each eye.
    float eyewidth = 0.60f * dist;
    float eyeheight = 0.24f * dist;
    float squiz = 0.40f * dist;

    Coordinates offset;

    offset =
        Coordinates.addCoordinates(le, Coordinates.multiplyCoordinates(Coordinates.perpendicular(normEyes), -0.5f * dist));
    // Each Bounds is centred on offset: its left and top are offset minus half the width and
    // height, truncated to int.
    leftEyeRect =
        new Bounds((int) (offset.x - eyewidth / 2), (int) (offset.y - eyeheight / 2),
                (int) eyewidth, (int) eyeheight);
    offset = le;
    offset =
        Coordinates.addCoordinates(offset, Coordinates.multiplyCoordinates(Coordinates.perpendicular(normEyes), squiz));
    offset =
        Coordinates.addCoordinates(offset, Coordinates.multiplyCoordinates(Coordinates.perpendicular(diffEyes), -0.05f * dist));
    leftCheekRect =
        new Bounds((int) (offset.x - eyewidth / 2), (int) (offset.y - eyeheight / 2),
                (int) eyewidth, (int) eyeheight);
    offset =
        Coordinates.addCoordinates(re, Coordinates.multiplyCoordinates(Coordinates.perpendicular(normEyes), -0.5f * dist));
    rightEyeRect =
        new Bounds((int) (offset.x - eyewidth / 2), (int) (offset.y - eyeheight / 2),
                (int) eyewidth, (int) eyeheight);
    offset = re;
    offset =
        Coordinates.addCoordinates(offset, Coordinates.multiplyCoordinates(Coordinates.perpendicular(normEyes), squiz));
    offset =
        Coordinates.addCoordinates(offset, Coordinates.multiplyCoordinates(Coordinates.perpendicular(diffEyes), 0.05f * dist));
    rightCheekRect =
        new Bounds((int) (offset.x - eyewidth / 2), (int) (offset.y - eyeheight / 2),
                (int) eyewidth, (int) eyeheight);

    // Eye-area and cheek-area median colours; the brightness test below decides which pair becomes
    // the final skin colour.
    leftSkinColor = myLab.medianColor(leftEyeRect);
    rightSkinColor = myLab.medianColor(rightEyeRect);
    RgbColor leftCheekColor = myLab.medianColor(leftCheekRect);
    RgbColor rightCheekColor = myLab.medianColor(rightCheekRect);


    offset =
        Coordinates.addCoordinates(le, Coordinates.multiplyCoordinates(Coordinates.perpendicular(normEyes), -0.5f * dist));
    // Built with the same offsets as leftEyeRect, so brow brightness is read from the eye-colour
    // area; the nose rectangles below repeat the cheek placement in the same way.
    leftBrowRect =
        new Bounds((int) (offset.x - eyewidth / 2), (int) (offset.y - eyeheight / 2),
                (int) eyewidth, (int) eyeheight);
    offset = Coordinates.multiplyCoordinates(Coordinates.perpendicular(normEyes), squiz);
    offset = Coordinates.addCoordinates(le, offset);
    offset =
        Coordinates.addCoordinates(offset, Coordinates.multiplyCoordinates(Coordinates.perpendicular(diffEyes), -0.05f * dist));
    leftNoseRect =
        new Bounds((int) (offset.x - eyewidth / 2), (int) (offset.y - eyeheight / 2),
                (int) eyewidth, (int) eyeheight);

    offset =
        Coordinates.addCoordinates(re, Coordinates.multiplyCoordinates(Coordinates.perpendicular(normEyes), -0.5f * dist));
    rightBrowRect =
        new Bounds((int) (offset.x - eyewidth / 2), (int) (offset.y - eyeheight / 2),
                (int) eyewidth, (int) eyeheight);
    offset = Coordinates.multiplyCoordinates(Coordinates.perpendicular(normEyes), squiz);
    offset = Coordinates.addCoordinates(re, offset);
    offset =
        Coordinates.addCoordinates(offset, Coordinates.multiplyCoordinates(Coordinates.perpendicular(diffEyes), 0.05f * dist));
    rightNoseRect =
        new Bounds((int) (offset.x - eyewidth / 2), (int) (offset.y - eyeheight / 2),
                (int) eyewidth, (int) eyeheight);
    leftBrightness = myLab.medianBrightness(leftBrowRect);
    rightBrightness = myLab.medianBrightness(rightBrowRect);

    Bounds whole = new Bounds(0, 0, src.getWidth(), src.getHeight());
    // The whole-image lightness that drawFeatures later passes to adjustShadows.
    maskOffset = myLab.averageLightness(whole);
    int leftpatchlevel = myLab.medianBrightness(leftNoseRect);
    int rightpatchlevel = myLab.medianBrightness(rightNoseRect);
    // Released once every sample is taken; no call on myLab follows.
    myLab.recycle();
    // Patch minus brow brightness for each side. If either patch is more than 27 brighter or more
    // than 200 darker, the cheek values replace the eye-area ones and mirrored is set; otherwise
    // levels and colours are averaged. For example, 180 against 140 gives 40 and the cheek values
    // win, while 150 against 140 gives 10 and the level becomes 145.
    int deltaLeft = leftpatchlevel - leftBrightness;
    int deltaRight = rightpatchlevel - rightBrightness;
    int maxDelta = 27;
    int minDelta = 200;
    if ((deltaLeft > maxDelta)
        ||
        (deltaRight > maxDelta)
        ||
        (deltaLeft < -minDelta)
        ||
        (deltaRight < -minDelta)
    ) {
      leftBrightness = leftpatchlevel;
      rightBrightness = rightpatchlevel;
      leftSkinColor = leftCheekColor;
      rightSkinColor = rightCheekColor;
      mirrored = true;
    } else {
      // Integer division truncates: levels 151 and 140 average to 145.
      leftBrightness = (leftpatchlevel + leftBrightness) / 2;
      rightBrightness = (rightBrightness + rightpatchlevel) / 2;
      // These lines write into the RgbColor objects returned by medianColor, changing
      // leftSkinColor and rightSkinColor in place.
      leftSkinColor.red = (leftSkinColor.red + leftCheekColor.red) / 2;
      leftSkinColor.green = (leftSkinColor.green + leftCheekColor.green) / 2;
      leftSkinColor.blue = (leftSkinColor.blue + leftCheekColor.blue) / 2;
      rightSkinColor.red = (rightSkinColor.red + rightCheekColor.red) / 2;
      rightSkinColor.green = (rightSkinColor.green + rightCheekColor.green) / 2;
      rightSkinColor.blue = (rightSkinColor.blue + rightCheekColor.blue) / 2;


    }
  }

  /**
   * Computes the face regions first so that the skin colours given to CloudBuilder are current,
   * then composes the source with the two generated bitmaps; originalImage is not recycled here.
   */
  public static Bitmap createWarpedFace(Context context, int width, int height,
      Bitmap originalImage) {
    FacePositions af = FacePositions.getInstance();
    computeFaceRegions(context, width, height, originalImage);
    CloudBuilder faceFactory = new CloudBuilder();
    faceFactory.sourceImage = originalImage;
    // CloudBuilder gets landmarks in the source image's own coordinates, not the y-up frame used
    // by computeMeshPoints.
    faceFactory.basePoint = Coordinates.getCoordinatePoint(af.getLeftEye().x, af.getLeftEye().y);
    faceFactory.tipPoint = Coordinates.getCoordinatePoint(af.getRightEye().x, af.getRightEye().y);
    faceFactory.targetPoint = Coordinates.getCoordinatePoint(af.getChin().x, af.getChin().y);
    faceFactory.primaryColor = leftSkinColor;
    faceFactory.secondaryColor = rightSkinColor;
    faceFactory.mirrored = mirrored;
    Bitmap cloudFace = faceFactory.generateCloudBitmap(context);
    Bitmap reflectiveFace = faceFactory.refineCloudBitmap(context);
    ImageCompositor compositor = new ImageCompositor();
    Bitmap face =
        compositor.compose(originalImage, cloudFace, reflectiveFace, context);
    // The intermediates are freed after compose returns, and System.gc is requested to reclaim
    // their memory.
    cloudFace.recycle();
    reflectiveFace.recycle();
    System.gc();

    return face;
  }

  /**
   * Recolours a texture with the sampled skin colours and levels, then multiplies it onto canvas
   * at the current transform; featureImage and the recoloured copy are both recycled here.
   */
  public static void drawFeature(Bitmap featureImage, int side, float sizewidth,
      Coordinates anchorPoint,
      Canvas canvas, boolean mirrored, boolean transfer, int leftLevel, int rightLevel,
      Context context) {
    ImageStats featureLab = new ImageStats(featureImage);
    // The grey targets shift the texture level by how far the sampled brightness is from 190:
    // leftLevel 227 with leftBrightness 150 gives 187.
    int leftGrey = leftLevel - 190 + leftBrightness;
    int rightGrey = rightBrightness + (rightLevel - 190);

    // transfer raises each grey to at least its level and mirrored lowers it to at most its level,
    // so with both set the grey equals the level; in the example above, transfer lifts 187 to 227.
    if (transfer) {
      if (leftGrey < leftLevel) {
        leftGrey = leftLevel;
      }
      if (rightGrey < rightLevel) {
        rightGrey = rightLevel;
      }
    }
    if (mirrored) {
      if (leftGrey > leftLevel) {
        leftGrey = leftLevel;
      }
      if (rightGrey > rightLevel) {
        rightGrey = rightLevel;
      }
    }

    RgbColor leftCol = leftSkinColor;
    RgbColor rightCol = rightSkinColor;
    // A one-sided texture uses that side's colour and grey for both halves; centerSide falls
    // through and keeps the left and right values apart.
    if (side == leftSide) {
      rightCol = leftSkinColor;
      rightGrey = leftGrey;
    } else if (side == rightSide) {
      leftCol = rightSkinColor;
      leftGrey = rightGrey;
    }
    // The texture's averages are set directly from the given levels before the transfer runs.
    featureLab.leftAverage = leftLevel;
    featureLab.rightAverage = rightLevel;
    featureLab.centerCached = true;
    featureLab.applyColorTransfer(leftCol, rightCol, blendStrength, leftGrey, rightGrey);
    Bitmap towarp = featureLab.toBitmap();
    featureLab.recycle();
    featureImage.recycle();

    drawOverlay(towarp, sizewidth, anchorPoint, canvas, context);
    towarp.recycle();
  }

  /**
   * Scales the feature to the face's proportions and draws it with MULTIPLY blending into a
   * rectangle placed relative to the canvas origin, which callers first move to the anchor
   * landmark and rotate.
   */
  public static void drawOverlay(Bitmap feature, float size, Coordinates anchorPoint,
      Canvas canvas, Context context) {
    FacePositions af = FacePositions.getInstance();
    Coordinates le = Coordinates.getPoint(af.getLeftEye().x, af.getLeftEye().y);
    Coordinates re = Coordinates.getPoint(af.getRightEye().x, af.getRightEye().y);
    Coordinates m = Coordinates.getPoint(af.getMouth().x, af.getMouth().y);

    //shift points to bitmap size
    le = Coordinates.getPoint(le.x, canvas.getHeight() - le.y);
    re = Coordinates.getPoint(re.x, canvas.getHeight() - re.y);
    m = Coordinates.getPoint(m.x, canvas.getHeight() - m.y);

    // Only distances are taken from the flipped points, so the flip does not change the computed
    // sizes.
    float betweenEyes = Coordinates.findDistance(le, re);
    Coordinates centre = Coordinates.getAverage(re, le);
    float betweenMouth = Coordinates.findDistance(centre, m);

    float aspect = (float) feature.getHeight() / (float) feature.getWidth();
    Paint paint = new Paint();
    paint.setFilterBitmap(false);
    paint.setAntiAlias(true);
    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
    // Width is eye distance times size, and height is mouth distance times size times the
    // texture's aspect: eyes 100 apart, size 0.93, aspect 0.5 and mouth distance 120 give 93 by
    // 55.
    float scaledWidth = betweenEyes * size;
    int diffw = (int) Math.abs(scaledWidth);
    int diffh = (int) Math.abs(betweenMouth / betweenEyes * (aspect * scaledWidth));
    BitmapSize newsize = new BitmapSize(diffw, diffh);
    // The anchor fractions place the origin at that fraction of the rectangle: with width 93 and
    // anchor x 0.57, left is -53 and right is 39.
    int left = (int) (-newsize.width * anchorPoint.x);
    int right = (int) (-newsize.width * anchorPoint.x + newsize.width);
    int up = (int) (-newsize.height * anchorPoint.y);
    int down = (int) (-newsize.height * anchorPoint.y + diffh);
    // A null source rectangle stretches the whole feature bitmap into the destination.
    canvas.drawBitmap(feature, null, new Rect(left, up, right, down), paint);
  }

  /**
   * Draws eight textures onto c, which targets face, each after translating to a landmark and
   * rotating by rotationAngle; it then desaturates and shadow-adjusts the combined image and
   * returns a new bitmap.
   */
  public static Bitmap drawFeatures(Context context, int width, int height, Canvas c,
      Bitmap face) {
    // The eye midpoint; the nose, forehead and brow furrow textures are all anchored here and
    // placed by their own offsets.
    Coordinates noseCenter = Coordinates.getAverage(rightEyePos, leftEyePos);
    Bitmap feature;
    Resources resources;
    resources = context.getResources();
    feature = BitmapFactory.decodeResource(resources, R.drawable.texture_1_dark);
    // save and restore around each texture keep every translate and rotate local, so each texture
    // starts from the untransformed canvas.
    c.save();
    // Landmarks are stored y-up, so canvas height minus y turns them back into canvas coordinates.
    c.translate(noseCenter.x, c.getHeight() - noseCenter.y);
    c.rotate(rotationAngle);
    // Level pairs such as 246, 246 become leftLevel and rightLevel, which drawFeature sets as the
    // texture's averages and uses to build the grey targets.
    drawFeature(feature, centerSide, 2.5f, noseOffset, c, false, true, 246, 246, context);
    feature.recycle();
    c.restore();
    c.save();
    c.translate(leftEyePos.x, c.getHeight() - leftEyePos.y);
    c.rotate(rotationAngle);
    resources = context.getResources();
    feature = BitmapFactory.decodeResource(resources, R.drawable.left_eye_1_dark);
    drawFeature(feature, leftSide, 0.93f, leftEyeOffset, c, false, true, 227, 227, context);
    feature.recycle();
    c.restore();
    c.save();
    c.translate(rightEyePos.x, c.getHeight() - rightEyePos.y);
    c.rotate(rotationAngle);
    resources = context.getResources();
    feature = BitmapFactory.decodeResource(resources, R.drawable.right_eye_1_dark);
    drawFeature(feature, rightSide, 0.93f, rightEyeOffset, c, false, true, 222, 222, context);
    feature.recycle();
    c.restore();
    c.save();
    c.translate(noseCenter.x, c.getHeight() - noseCenter.y);
    c.rotate(rotationAngle);
    resources = context.getResources();
    feature = BitmapFactory.decodeResource(resources, R.drawable.forehead_1_dark);
    drawFeature(feature, centerSide, 1.85f, foreheadOffset, c, false, true, 247, 248, context);
    feature.recycle();
    c.restore();
    c.save();
    c.translate(noseCenter.x, c.getHeight() - noseCenter.y);
    c.rotate(rotationAngle);
    resources = context.getResources();
    feature = BitmapFactory.decodeResource(resources, R.drawable.brow_furrow_1_dark);
    drawFeature(feature, centerSide, 0.28f, browOffset, c, false, true, 231, 231, context);
    feature.recycle();
    c.restore();
    c.save();
    c.translate(mouthPos.x, c.getHeight() - mouthPos.y);
    c.rotate(rotationAngle);
    resources = context.getResources();
    feature = BitmapFactory.decodeResource(resources, R.drawable.left_cheek_1_dark);
    drawFeature(feature, leftSide, 0.68f, leftCheekOffset, c, false, true, 233, 233, context);
    feature.recycle();
    c.restore();
    c.save();
    c.translate(mouthPos.x, c.getHeight() - mouthPos.y);
    c.rotate(rotationAngle);
    resources = context.getResources();
    feature = BitmapFactory.decodeResource(resources, R.drawable.right_cheek_1_dark);
    drawFeature(feature, rightSide, 0.67f, rightCheekOffset, c, false, true, 230, 230, context);
    feature.recycle();
    c.restore();
    c.save();
    c.translate(mouthPos.x, c.getHeight() - mouthPos.y);
    c.rotate(rotationAngle);
    resources = context.getResources();
    feature = BitmapFactory.decodeResource(resources, R.drawable.mouth_1_dark);
    drawFeature(feature, centerSide, 1.35f, mouthOffset, c, false, true, 248, 246, context);
    feature.recycle();
    c.restore();
    //recolor face with black white grey alpha 0.6
    ImageStats facelab = new ImageStats(face);
    // face is recycled as soon as it is wrapped, and the result comes from toBitmap, so callers
    // must use the returned bitmap.
    face.recycle();
    facelab.desaturate(153);
    facelab.adjustShadows(-0.1f, maskOffset);
    Bitmap finalface = facelab.toBitmap();
    facelab.recycle();
    return finalface;
  }

  /**
   * Writes the result and the source as full-size JPEGs plus thumbnails, all four named from one
   * timestamp with _r and _o suffixes, so each pair can be matched by name.
   */
  public static void saveResult(Context context, int width, int height, Bitmap face)
      throws Exception {
    long time = System.currentTimeMillis();
    Util.saveBitmapToFile(face, Util.filespath, time + "_r.jpg", Bitmap.CompressFormat.JPEG, 100);
    // The thumbnail is a third of the width, with the height kept in proportion using integer
    // maths: 900 by 1200 gives 300 by 400.
    Bitmap thumbnail =
        Util.createScaledBitmap(face, width / 3, (width / 3) * height / width);
    Util.saveBitmapToFile(thumbnail, Util.thumbspath, time + "_r.jpg", Bitmap.CompressFormat.JPEG, 100);
    thumbnail.recycle();
    String active_face = Util.getStartImageName();
    // The source is decoded again from the temp path because warpImage has already recycled its
    // copy.
    Bitmap source = Util.DecodeFileToBitmap(Util.temppath + active_face);
    Util.saveBitmapToFile(source, Util.filespath, time + "_o.jpg", Bitmap.CompressFormat.JPEG, 100);
    Bitmap originalThumbnail =
        Util.createScaledBitmap(source, width / 3, (width / 3) * height / width);
    Util.saveBitmapToFile(originalThumbnail, Util.thumbspath, time + "_o.jpg", Bitmap.CompressFormat.JPEG, 100);
    originalThumbnail.recycle();
    SessionManager sessionManager = SessionManager.getInstance(context);
    // The saved name is registered only after all four writes succeed; any exception skips this
    // and is passed on to the caller.
    sessionManager.putImageName(""+time);
  }

  /**
   * Maps value linearly from oldLower..oldUpper onto newLower..newUpper: 5 in 0..10 onto 100..200
   * gives 150. Values outside the old range are extrapolated, and when value equals oldLower,
   * newLower is returned without dividing.
   */
  public static float remapValue(float value,
      float oldLower, float oldUpper, float newLower, float newUpper) {
    float newRange = newUpper - newLower;
    float oldRange = oldUpper - oldLower;
    float newValue = newLower;
    if (value != oldLower) {
      newValue = value - oldLower;
      newValue = newValue * newRange / oldRange;
      newValue = newLower + newValue;
    }
    return newValue;
  }

}
