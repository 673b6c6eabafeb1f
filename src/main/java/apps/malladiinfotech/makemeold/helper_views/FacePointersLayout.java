package apps.malladiinfotech.makemeold.helper_views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageView;

import apps.malladiinfotech.makemeold.R;

/**
 * Holds the four draggable face markers over the photo. Each marker stands at its FacePositions
 * point, mapped from the bitmap's pixels through the ImageView's size; dragging it writes its
 * centre back. A tap that is not a drag reaches this layout's OnClickListener.
 */
public class FacePointersLayout extends FrameLayout {

	private Bitmap bitmap;
	private ImageView imageView;
	/**
	 * Both arrays use the order left eye, right eye, mouth, chin. The defaults and images tables
	 * follow the same order.
	 */
	private final ImageView[] markers = new ImageView[4];
	private final Coordinates[] points = new Coordinates[4];

	public FacePointersLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Puts the markers at the positions held, or at a default face layout in proportion to the
	 * photo when none were placed yet.
	 */
	public void setupMarkers(Bitmap bitmap, ImageView imageView, FacePositions positions) {
		this.bitmap = bitmap;
		this.imageView = imageView;
		// These are FacePositions' own objects, so moving a marker changes FacePositions directly.
		points[0] = positions.getLeftEye();
		points[1] = positions.getRightEye();
		points[2] = positions.getMouth();
		points[3] = positions.getChin();
		// both eyes still at one point: no marker was placed yet
		if (Coordinates.isEqual(points[0], points[1])) {
			// Pairs of x, y fractions of the bitmap. On 320 x 470, the left eye lands at (121.6,
			// 188).
			float[] defaults = { 0.38f, 0.4f, 0.62f, 0.4f, 0.5f, 0.62f, 0.5f, 0.75f };
			for (int i = 0; i < 4; i++) {
				points[i].x = defaults[i * 2] * bitmap.getWidth();
				points[i].y = defaults[i * 2 + 1] * bitmap.getHeight();
			}
		}
		int[] images = { R.drawable.marker_left_eye, R.drawable.marker_right_eye,
				R.drawable.marker_mouth, R.drawable.marker_chin };
		for (int i = 0; i < 4; i++) {
			// Markers are made only once. On later calls, each MarkerDrag keeps the Coordinates it
			// was first given.
			if (markers[i] == null) {
				markers[i] = new ImageView(getContext());
				markers[i].setImageResource(images[i]);
				markers[i].setOnTouchListener(new MarkerDrag(points[i]));
				addView(markers[i], new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			}
		}
		requestLayout();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Placement waits until setupMarkers has run and the image view has been measured.
		if (bitmap == null || imageView.getWidth() == 0) return;
		for (int i = 0; i < 4; i++) {
			View marker = markers[i];
			// Maps bitmap pixels to view pixels and centres the marker. This assumes the image
			// view starts at this layout's origin.
			int x = Math.round(points[i].x * imageView.getWidth() / bitmap.getWidth()) - marker.getMeasuredWidth() / 2;
			int y = Math.round(points[i].y * imageView.getHeight() / bitmap.getHeight()) - marker.getMeasuredHeight() / 2;
			marker.layout(x, y, x + marker.getMeasuredWidth(), y + marker.getMeasuredHeight());
		}
	}

	private class MarkerDrag implements OnTouchListener {
		private final Coordinates point;
		private float downX, downY;
		private boolean dragging;

		MarkerDrag(Coordinates point) {
			this.point = point;
		}

		@Override
		public boolean onTouch(View marker, MotionEvent event) {
			// the event's raw position, taken relative to this layout
			int[] origin = new int[2];
			getLocationOnScreen(origin);
			float x = event.getRawX() - origin[0], y = event.getRawY() - origin[1];
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = x;
				downY = y;
				dragging = false;
				break;
			case MotionEvent.ACTION_MOVE:
				int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
				// Once the touch passes the slop, it stays a drag until the next ACTION_DOWN.
				dragging |= Math.abs(x - downX) > slop || Math.abs(y - downY) > slop;
				if (dragging) {
					// View pixels back to bitmap pixels, the inverse of the mapping in onLayout.
					point.x = x * bitmap.getWidth() / imageView.getWidth();
					point.y = y * bitmap.getHeight() / imageView.getHeight();
					requestLayout();
				}
				break;
			case MotionEvent.ACTION_UP:
				if (!dragging) performClick();
				break;
			}
			// Every event is consumed so the marker keeps receiving MOVE and UP.
			return true;
		}
	}
}
