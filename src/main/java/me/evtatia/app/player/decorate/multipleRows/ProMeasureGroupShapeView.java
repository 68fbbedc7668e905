/*
 * Shows a MeasureGroupShape in a horizontally scrolling Android view, moved by dragging and
 * flinging and by the beat that is playing. Touch input is recorded as MotionRecording samples: a
 * drag past 50 px that stays near horizontal scrolls through the Scroller, a release after enough
 * samples flings, and a release without scrolling is a tap that is mapped to a BeatShape for the
 * item listener. computeScroll applies each Scroller frame with scrollTo, and onScrollChanged
 * keeps proScrollPosition in step so hit tests and onDraw work in group coordinates. A group must
 * be set before the view is measured or a playing listener is registered, because both read it
 * without a null check.
 */
package me.evtatia.app.player.decorate.multipleRows;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

import me.evtatia.app.player.decorate.BeatShape;
import me.evtatia.app.player.decorate.MeasureGroupShape;
import me.evtatia.app.player.decorate.MeasureShape;
import me.evtatia.app.player.decorate.playerControl.OnBeatPalyStateListener;
import me.evtatia.app.player.decorate.playerControl.OnItemSelecteListener;

public class ProMeasureGroupShapeView extends View implements OnBeatPalyStateListener {
	/**
	 * Set in onMeasure; while false, move events are not handled, so a group that fits never
	 * scrolls.
	 */
	private boolean isScrollable;
	/**
	 * Set once a move passes the 50 px radius, even when it is then interrupted, so such a release
	 * is never treated as a tap.
	 */
	private boolean isScroll;
	/**
	 * A steep move sets this, and every later move is ignored until the next ACTION_DOWN clears
	 * it.
	 */
	private boolean isScrollInterupt;
	/**
	 * Running total of scrollX changes from onScrollChanged; it is the offset that turns group x
	 * into view x.
	 */
	private int proScrollPosition;
	private float recordScrollPositionX;
	/**
	 * Holds the down x, then on a tap holds the midpoint of the down and up x.
	 */
	private float touchPositionX;
	private float touchPositionY;

    private OnBeatPalyStateListener onBeatPalyStateListener;
	MeasureGroupShape measureGroupShape;
	private Scroller mScroller;
	/**
	 * Holds the down sample at index 0 and at most the three latest move samples.
	 */
	private List<MotionRecording> motionEventList = new ArrayList<>();
    private OnItemSelecteListener<BeatShape> onItemSelecteListener;

    public ProMeasureGroupShapeView(Context context) {
		super(context);
		init();
	}

	public ProMeasureGroupShapeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ProMeasureGroupShapeView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public ProMeasureGroupShapeView(Context context, AttributeSet attrs,
			int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}
	

	private void init() {
		mScroller = new Scroller(getContext());
		// A friction of 0.2 sets how quickly a fling slows down.
		mScroller.setFriction(0.2f);
		setDrawingCacheEnabled(true);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Handled actions below overwrite this result. Only a tap that selects nothing keeps
		// super's value.
		boolean flag = super.onTouchEvent(event);

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Stops any running fling or scroll so the new gesture takes over.
			mScroller.forceFinished(true);
			motionEventList.clear();
			motionEventList.add(new MotionRecording(event.getX(),
					event.getY(), event.getDownTime(), event.getEventTime()));
			touchPositionX = event.getX();
			recordScrollPositionX = proScrollPosition;
			touchPositionY = event.getY();
			// A gesture that ended in a cancel never reached ACTION_UP, so its flags are cleared here.
			isScroll = false;
			isScrollInterupt = false;
			flag = true;
			break;
		case MotionEvent.ACTION_MOVE:
			// Not consumed while the group fits the view.
			if (!isScrollable) {
				return false;
			}
			if (isScrollInterupt) {
				return false;
			}
			motionEventList.add(new MotionRecording(event.getX(), event.getY(),
					event.getDownTime(), event.getEventTime()));
			// Removing index 1 drops the oldest move and keeps the down sample.
			while (motionEventList.size() > 4) {
				motionEventList.remove(1);
			}
			float dX = event.getX() - touchPositionX;
			float dY = event.getY() - touchPositionY;

			// atan lies in (-π/2, π/2), and negatives are shifted by 2π. For dX=-60 and dY=20,
			// atan is about -0.32, shifted to about 5.96, which is past 11π/6 (about 5.76), so the
			// move scrolls. dX=60 and dY=20 gives 0.32, below π/6, which also scrolls.
			double angle = Math.atan(dY / dX);
			angle += angle < 0 ? 2 * Math.PI : 0;
			// The distance is measured from the down point, so once past 50 px every later move
			// has its angle checked again.
			if (Math.pow(dX, 2) + Math.pow(dY, 2) > Math.pow(50, 2)) {

				// mostly horizontal moves scroll, anything else interrupts scrolling
				if (angle >= 0 && angle <= Math.PI / 6) {
					isScroll = true;
				} else if (angle >= 5 / 6.0 * Math.PI && angle <= 7 / 6.0 * Math.PI) {
					isScroll = true;
				} else if (angle >= 11 / 6.0 * Math.PI
						&& angle <= 2 * Math.PI) {
					isScroll = true;
				} else {
					isScroll = true;
					isScrollInterupt = true;
				}

				if (isScroll && !isScrollInterupt) {
					// The previous sample's x minus the latest x. A finger moving left by 10 px
					// gives +10, which raises scrollX.
					int step = Math.round(motionEventList.get(motionEventList
							.size() - 2).getX())
							- Math.round(motionEventList.get(
									motionEventList.size() - 1).getX());
					// Clamps the target to [0, group width - view width], from where the running
					// scroll ends, since smoothScrollBy starts there. For example, at position 100
					// a step of -150 becomes -100 and lands on 0.
					if (mScroller.getFinalX() + step < 0) {
						step = -mScroller.getFinalX();
					} else if (mScroller.getFinalX() + step > measureGroupShape.getWidth()
							- getMeasuredWidth()) {
						step = (int) (measureGroupShape.getWidth()
								- getMeasuredWidth() - mScroller.getFinalX());
					}
					smoothScrollBy(step, 0);

				}
			}
			flag = true;
			break;
		case MotionEvent.ACTION_UP:
			// An interrupted gesture has isScroll set as well, so it ends here without a fling and
			// without a tap.
			if (isScroll) {

				if (!isScrollInterupt) {
					// Needs four samples, the down sample plus three moves, and speed comes from
					// the last two only.
					if (motionEventList.size() > 3) {
						float disX = motionEventList.get(
								motionEventList.size() - 1).getX()
								- motionEventList.get(
										motionEventList.size() - 2).getX();
						float disY = motionEventList.get(
								motionEventList.size() - 1).getY()
								- motionEventList.get(
										motionEventList.size() - 2).getY();
						float time = motionEventList.get(
								motionEventList.size() - 1).getEventTime()
								- motionEventList.get(
										motionEventList.size() - 2)
										.getEventTime();
						// For disX=-20, disY=0 and time=16 ms, the speed is 20*50000/16=62500 with
						// sign +1, and it stays above the floor of 500*100=50000, so the fling
						// runs toward larger scrollX.
						int minSpeed = 500;
						float currentSpeed = (disX > 0 ? -1
								: 1)
								* Math.round(Math.sqrt(Math.pow(disX, 2)
										+ Math.pow(disY, 2))
										* 50000.0 / time);
						// 距离除以时间得到
						int flingSpeed = (int) ((disX > 0 ? -1
								: 1) * Math.max(Math.abs(currentSpeed),
								minSpeed * 100));
						fling(flingSpeed, 0);
					}
				}
				isScroll = false;
				isScrollInterupt = false;
				flag = true;
			} else {
				isScroll = false;
				isScrollInterupt = false;
				touchPositionX = (touchPositionX + event.getX()) / 2;
                // The view's window position is passed along with the selected beat.
                final int[] location = new int[2];
                getLocationInWindow(location);

				// Selects the first measure, then the first beat in it, that ends past the tap after
				// the scroll offset. If no beat qualifies, the measure's last beat is used.
				for (int i = 0; i < measureGroupShape.getMeasureShapeArr().length; i++) {
					MeasureShape measureShape = measureGroupShape
							.getMeasureShapeArr()[i];

					// Subtracting the scroll offset gives view x. With scroll 300, a measure
					// ending at group x 420 sits at view x 120, so a tap at 100 selects it.
					if (measureShape.getPositionEndXInGroup() - proScrollPosition > touchPositionX) {

						for (int j = 0; j < measureShape.getBeatShapes().length; j++) {
							BeatShape beatShape = measureShape.getBeatShape(j);
							if (beatShape.getPositionEndXInMeasureGroup() - proScrollPosition
									 > touchPositionX) {
								if (onItemSelecteListener != null) {
									onItemSelecteListener.onItemSelected(
											beatShape, beatShape.getBeatIndex(),location[0],location[1]);
								}
								flag = true;
								return flag;
							}
						}

						if (onItemSelecteListener != null) {
							BeatShape beatShape = measureShape
									.getBeatShape(measureShape.getBeatShapes().length - 1);
							onItemSelecteListener.onItemSelected(beatShape,
									beatShape.getBeatIndex(),location[0],location[1]);
						}

						flag = true;
						break;
					}
				}
			}
			// A tap past the last measure selects nothing.
			break;

		default:
			break;
		}
		return flag;
	}

	public boolean isScroll() {
		return isScroll;
	}

	public void smoothScrollTo(int fx, int fy) {
		// Measured from the scroller's target rather than its current x, so the result is an
		// absolute position even while an animation runs.
		int dx = fx - mScroller.getFinalX();
		int dy = fy - mScroller.getFinalY();
		smoothScrollBy(dx, dy);
	}

	public void smoothScrollBy(int dx, int dy) {
		// Each call starts from the previous target, so fast consecutive move steps add up instead
		// of restarting from the current frame.
		mScroller.startScroll(mScroller.getFinalX(), mScroller.getFinalY(), dx,
				dy);
		invalidate();
	}

	@Override
	public void computeScroll() {
		// Each frame moves to the scroller's current position and asks for another frame until the
		// animation ends. scrollTo leads to onScrollChanged, which updates proScrollPosition.
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
		super.computeScroll();
	}

	public void fling(int velocityX, int velocityY) {
		int visibleHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		int visibleWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		int range = (int) measureGroupShape.getHeight();
		int rangeX = (int) measureGroupShape.getWidth();
		// Starts from the current position and limits x to 0 through group width minus padded
		// width. Negative differences become 0.
		mScroller.fling(mScroller.getCurrX(), mScroller.getCurrY(), velocityX,
				velocityY, 0, Math.max(0, rangeX - visibleWidth), 0,
				Math.max(0, range - visibleHeight));
		invalidate();
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// Adds deltas instead of reading getScrollX, so it matches scrollX only as long as both
		// started at 0.
		proScrollPosition += l - oldl;
	}

	@Override
	protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX,
			boolean clampedY) {
		super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
	}

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(measureWidth(widthMeasureSpec),
                measureHeight(heightMeasureSpec));
        // The group is read here without a check, so it must be set before the first layout.
        isScrollable = getMeasuredWidth() < measureGroupShape.getWidth();
    }

    public void setMeasureGroupShape(MeasureGroupShape measureGroupShape) {
		// Passing the current instance again does nothing. A new group is redrawn and scrolled
		// back to 0.
		if (this.measureGroupShape != measureGroupShape) {

			this.measureGroupShape = measureGroupShape;
			invalidate();
            scrollToReset();
		}
	}

	public void registBeatPlayingListener(
			OnBeatPalyStateListener onBeatPalyStateListener) {
        this.onBeatPalyStateListener = onBeatPalyStateListener;
        // Needs a group to be set first. The view relays the group's events through
        // onPlayingIndexChanged.
        measureGroupShape.registBeatPlayingListener(this);

	}

	public MeasureGroupShape getMeasureGroupShape() {
		return measureGroupShape;
	}

	private int measureWidth(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		if (specMode == MeasureSpec.EXACTLY) {
			// We were told how big to be
			result = specSize;
		} else {
			// Use the width of the measure group
			if (measureGroupShape != null)
				result = Math.round(measureGroupShape.getWidth());
			if (specMode == MeasureSpec.AT_MOST) {
				// Respect AT_MOST value if that was what is called for by
				// measureSpec
				result = Math.min(result, specSize);
			}
		}
		return result;
	}

	private int measureHeight(int measureSpec) {
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		int result;
		if (specMode == MeasureSpec.EXACTLY) {
			// We were told how big to be
			result = specSize;
		} else {
			// Use the height of the measure group
			result = (int) measureGroupShape.getHeight();
			if (specMode == MeasureSpec.AT_MOST) {
				// Respect AT_MOST value if that was what is called for by
				// measureSpec
				result = Math.min(result, specSize);
			}
		}
		return result;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// draw measure
		if (measureGroupShape != null) {
			int saveFlags = Canvas.ALL_SAVE_FLAG;
			// The canvas is already shifted by scrollX, so this rectangle is the visible area. The
			// layer is cleared to transparent before the group draws in group coordinates.
			RectF rectF = new RectF(proScrollPosition, 0, proScrollPosition
					+ getWidth(), getHeight());
			canvas.saveLayer(rectF, new Paint(), saveFlags);
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			measureGroupShape.onDraw(canvas);
			canvas.restore();
		}
	}

	public void setOnItemSelecteListener(
			OnItemSelecteListener<BeatShape> onItemSelecteListener) {
		this.onItemSelecteListener = onItemSelecteListener;
	}

	@Override
	public void onPlayingIndexChanged(Object tab, BeatShape beatShape) {
		if (beatShape.isPlaying()) {
			// The beat's end is past the view's right edge, in group x.
			if (beatShape.getPositionEndXInMeasureGroup()
 > getMeasuredWidth()
					+ proScrollPosition) {
				// Places the beat start 50 px from the left edge, capped at the last scroll
				// position. With a view width of 800, a group width of 1200 and a beat starting at
				// 850, 800 is capped to 400.
				int dPosition = (int) (beatShape.getPositionStartXInMeasureGroup() - 50);
				if (dPosition > measureGroupShape.getWidth() - getMeasuredWidth()) {
					dPosition = (int) (measureGroupShape.getWidth() - getMeasuredWidth());
				}
				smoothScrollTo(dPosition, 0);
			}
		}
		// A playing beat with group index 1 sends the view back to the start.
		if(beatShape.isPlaying()&&beatShape.getBeatIndexInGroup()==1){
			smoothScrollTo(0, 0);
		}
		// The outer listener is told only when the beat at index beat count minus one stops
		// playing, with this view as the tab.
		if (onBeatPalyStateListener != null && !beatShape.isPlaying()
				&& beatShape.getBeatIndexInGroup() == measureGroupShape.getBeatCountInGroup() - 1) {
			onBeatPalyStateListener.onPlayingIndexChanged(this, beatShape);
		}
	}

	/**
	 * One touch sample. downTime is kept as a float, and eventTime is in milliseconds and is used
	 * for the fling speed.
	 */
	class MotionRecording {
		float x;
		float y;
		float downTime;
		long eventTime;

		public MotionRecording(float x, float y, float downTime, long eventTime) {
			this.x = x;
			this.y = y;
			this.downTime = downTime;
			this.eventTime = eventTime;
		}

		public float getX() {
			return x;
		}

		public void setX(float x) {
			this.x = x;
		}

		public float getY() {
			return y;
		}

		public void setY(float y) {
			this.y = y;
		}

		public long getEventTime() {
			return eventTime;
		}

		public void setEventTime(long eventTime) {
			this.eventTime = eventTime;
		}

		public float getDownTime() {
			return downTime;
		}

		public void setDownTime(float downTime) {
			this.downTime = downTime;
		}

	}

	public void scrollToReset() {
		// Scrolls smoothly from the scroller's current target back to x 0.
		smoothScrollTo(0, 0);

	}
}
