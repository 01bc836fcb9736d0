/*
 * A horizontal control that draws a fixed-width selection window over a 0..100 position scale and
 * greys out the areas on either side. Dragging moves the window, and EventsListener receives its
 * left edge in position units. The window's width comes from setMoveIconWidth in the same units,
 * and handleWidth holds it in pixels for the current view width. positionToPixel and
 * pixelToPosition convert between the two scales. While playing is set, a thin play marker is
 * drawn at playPosition. onSizeChanged must run before the first onDraw, because it creates
 * selectionRect.
 */
package org.m4m.controls;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import org.m4m.android.R;

public class RangeSelector extends View {

	Context context;

	private Marker startMarker;
	/**
	 * Only markers[0] is read, through startMarker; its position is the window's left edge on the
	 * 0..100 scale.
	 */
	private Marker[] markers;

	Bitmap handleBitmap;
	/**
	 * Pixel width of the selection window. init starts it at the bitmap's width; onLayout, and
	 * setMoveIconWidth once the width is known, replace it with moveIconWidth * viewWidth / 100.
	 */
	int handleWidth;
	/**
	 * Window width in position units, so it is a percentage of the view width.
	 */
	int moveIconWidth;
	private int viewWidth;
	private int viewHeight;

	Bitmap playBitmap;
	/**
	 * Play marker position, in the same 0..100 units as the markers.
	 */
	int playPosition;
	RectF playRect;
	RectF tempRect;
	Rect selectionRect;
	Rect leftRect;
	Rect rightRect;

	EventsListener listener;
	private Paint fillPaint;
	private Paint shadowPaint;
	private Paint overlayPaint;
	private Paint borderPaint;
	private Paint maskPaint;

	/**
	 * Cleared on touch down and move, set on touch up, and also set from outside by
	 * updatePlayback; onDraw draws the play marker only while it is true.
	 */
	boolean playing = false;

	/**
	 * Every value passed to these callbacks is a start position on the 0..100 scale.
	 */
	public interface EventsListener {
		void onDown(int from);

		void onUp(int to);

		void onPositionChanged(int to);
	}

	private class Marker {

		int index;
		int position;

		public void setIndex(int i) {
			index = i;
		}

		public int getIndex() {
			return index;
		}

		public void setPosition(int position) {
			this.position = position;
		}

		public int getPosition() {
			return position;
		}
	}

	public RangeSelector(Context context) {
		super(context);
		init(context, null, 0);
	}

	public RangeSelector(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

	public RangeSelector(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	public void setEventsListener(EventsListener listener) {
		this.listener = listener;
	}

	public int getStartPosition() {
		return startMarker.getPosition();
	}

	public void setStartPosition(int position) {
		startMarker.setPosition(position);
		invalidate();
	}

	/**
	 * Right edge in position units; for example, start 20 with width 30 gives 50.
	 */
	public int getEndPosition() {
		return startMarker.getPosition() + moveIconWidth;
	}

	public void setEndPosition(int position) {
	}

	/**
	 * Loads the bitmaps and paints and creates the markers. handleWidth takes the bitmap's width
	 * here and keeps it only until layout recomputes it.
	 */
	private void init(Context context, AttributeSet attrs, int defStyle) {
		setFocusable(true);

		fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		fillPaint.setColor(Color.GRAY);

		Resources r = context.getResources();
		handleBitmap = BitmapFactory.decodeResource(r,
                R.drawable.video_cut_select);
		handleWidth = handleBitmap.getWidth();

		playBitmap = BitmapFactory.decodeResource(r, R.drawable.video_cut_play);

		shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		shadowPaint.setColor(Color.BLACK);
		shadowPaint.setAlpha(80);

		overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		overlayPaint.setColor(0xFF8285E2);

		borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		borderPaint.setColor(0xFF0A7EE3);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(3f);

		maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		maskPaint.setColor(Color.GRAY);
		maskPaint.setStyle(Paint.Style.FILL);
		maskPaint.setAlpha(180);

		markers = new Marker[2];
		markers[0] = new Marker();
		markers[0].setIndex(0);
		markers[0].setPosition(0);
		markers[1] = new Marker();
		markers[1].setIndex(1);
		markers[1].setPosition(100);

		startMarker = markers[0];
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Relies on onSizeChanged having already created selectionRect.
		selectionRect.left = positionToPixel(startMarker.getPosition());
		selectionRect.top = 0;
		selectionRect.right = positionToPixel(startMarker.getPosition())
				+ handleWidth;
		selectionRect.bottom = viewHeight;

		canvas.drawRect(selectionRect, borderPaint);

		// The masks cover 0 up to the window's left edge and the window's right edge up to
		// viewWidth, so only the window stays unshaded.
		leftRect = new Rect(0, 0, selectionRect.left, selectionRect.bottom);
		canvas.drawRect(leftRect, maskPaint);

		rightRect = new Rect(selectionRect.right, 0, viewWidth,
				selectionRect.bottom);
		canvas.drawRect(rightRect, maskPaint);

		selectionRect.left = positionToPixel(startMarker.getPosition());
		selectionRect.top = 0;
		selectionRect.right = positionToPixel(startMarker.getPosition())
				+ handleWidth;
		selectionRect.bottom = viewHeight;

		
		if(playing){
			 // The play marker is 9 px wide. It is drawn only while its left edge is more than 9
			 // px before the window's right edge; with the window at 100..370, a marker at 365 is
			 // skipped because 365 is not below 361.
			 playRect = new RectF(positionToPixel(playPosition), 0, positionToPixel(playPosition) + 9, viewHeight);
			if(positionToPixel(playPosition) < positionToPixel(startMarker.getPosition()) + handleWidth - 9)
				canvas.drawBitmap(playBitmap, null, playRect, borderPaint);
		} else {
			// When not playing, the play position snaps back to the window start.
			playPosition = getStartPosition();
		}
	}

	/**
	 * The state is always stored, but a redraw happens only when position is below the end
	 * position; with the end at 50, position 50 does not invalidate.
	 */
	public void updatePlayback(boolean playing, int position){
		this.playing = playing;
		this.playPosition = position;
		if(position < getEndPosition())
			invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Android calls onLayout after onSizeChanged in the same layout pass, and onLayout then
		// replaces this viewWidth with the full width.
		viewWidth = w-moveIconWidth/4;
		viewHeight = h;

		selectionRect = new Rect();
		selectionRect.left = 0;
		selectionRect.top = 0;
		selectionRect.right = handleWidth;
		selectionRect.bottom = viewHeight;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		viewWidth = Math.abs(right - left);
		// Scaled as positionToPixel scales. For example, width 1080 and moveIconWidth 25 give 270
		// px.
		handleWidth = moveIconWidth * viewWidth / 100;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		int x = (int) event.getX();
		int y = (int) event.getY();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
            playing = false;
			if (listener != null) {
				listener.onDown(startMarker.getPosition());
			}
			break;
		case MotionEvent.ACTION_MOVE:
            playing = false;
			if (startMarker != null) {
				// Centres the window on the finger. With viewWidth 1000, handleWidth 300 and x
				// 500, the left edge is 350 px, which gives pos 35.
				int pos = pixelToPosition(x - handleWidth / 2);
				Logger.verbose(viewWidth+"-----"+pos+"----"+handleWidth+"----"+moveIconWidth);
                // A move is accepted only if the whole window stays inside 0..100. With
                // moveIconWidth 30, pos can range from 0 to 70.
                if (pos >= 0 && (pos + moveIconWidth) <=100 ) {
					startMarker.setPosition(pos);
					if (listener != null) {
						listener.onPositionChanged(pos);
					}
				}
			}
			break;
		case MotionEvent.ACTION_UP:
            // Setting playing here lets the next onDraw show the play marker again.
            playing = true;
			if (listener != null) {
				listener.onUp(startMarker.getPosition());
			}
			break;
		}
		// Returning true consumes the gesture, so the later move and up events keep arriving at
		// this view.
		invalidate();
		return true;
	}

	private int positionToPixel(int position) {
		// Integer arithmetic truncates; width 1080 and position 25 give 270.
		return (viewWidth * position) / 100;
	}

	private int pixelToPosition(int pixel) {
		// Needs a nonzero viewWidth, because integer division by zero throws ArithmeticException.
		// A negative pixel gives a negative position, which the move check rejects.
		return (pixel * 100) / viewWidth;
	}

	/**
	 * Before layout viewWidth is 0, so only the unit width is stored; onLayout derives handleWidth
	 * from it later.
	 */
	public void setMoveIconWidth(int moveIconWidth) {
		Logger.verbose(moveIconWidth+"----"+handleWidth+"---"+viewWidth);
		this.moveIconWidth = moveIconWidth;
		if(viewWidth != 0){
			handleWidth = this.moveIconWidth * viewWidth / 100;
		}
		invalidate();
	}

	private boolean isPointInside(int left, int right, int top, int bottom,
			int x, int y) {
		// Strict comparisons, so points exactly on an edge count as outside.
		return x > left && x < right && y > top && y < bottom;
	}

}
