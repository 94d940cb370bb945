/*
 * Swipe-to-dismiss for ListView rows, attached as the list's touch listener and, through
 * makeScrollListener, as its scroll listener. ACTION_DOWN picks the row under the finger if
 * canDismiss allows it. ACTION_MOVE drags and fades that row once the motion passes the touch
 * slop, and ACTION_UP either animates it off and calls onDismiss or animates it back. The
 * per-gesture state (downView, downPosition, downX, velocityTracker, swiping) lives from DOWN
 * until reset() at UP or CANCEL.
 */
package com.tormevia.whistle.data;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Lets the user swipe a list row sideways to dismiss it: a row dragged past half its width, or
 * flung, slides out and is reported to the callbacks; otherwise it slides back.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

	public interface DismissCallbacks {
		boolean canDismiss(int position);

		void onDismiss(ListView listView, int[] reverseSortedPositions);
	}

	private final ListView listView;
	private final DismissCallbacks callbacks;
	private final int slop;
	private final int minFlingVelocity;
	private final long animationTime;
	private boolean paused;
	private float downX;
	private boolean swiping;
	private int downPosition = ListView.INVALID_POSITION;
	private View downView;
	private VelocityTracker velocityTracker;

	public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
		ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
		this.slop = vc.getScaledTouchSlop();
		// The fling threshold is 16 times the system minimum, so only a fast flick dismisses a row
		// that has not been dragged past half the width.
		this.minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
		this.animationTime = listView.getContext().getResources()
				.getInteger(android.R.integer.config_shortAnimTime);
		this.listView = listView;
		this.callbacks = callbacks;
	}

	/** Swiping is paused while the list scrolls. */
	public AbsListView.OnScrollListener makeScrollListener() {
		return new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Only touch scrolling pauses swiping; a fling or the idle state clears paused.
				paused = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
			}

			@Override
			public void onScroll(AbsListView view, int first, int visible, int total) {
			}
		};
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (paused)
				return false;
			downView = findChild((int) event.getX(), (int) event.getY());
			if (downView != null) {
				downPosition = listView.getPositionForView(downView);
				if (callbacks.canDismiss(downPosition)) {
					downX = event.getRawX();
					velocityTracker = VelocityTracker.obtain();
					velocityTracker.addMovement(event);
				} else {
					downView = null;
				}
			}
			// Returns false so the list still receives the down event and can scroll or handle a
			// tap.
			return false;

		case MotionEvent.ACTION_MOVE:
			// velocityTracker is non-null only when DOWN found a dismissable row, so all other
			// gestures pass through untouched.
			if (velocityTracker == null || paused)
				break;
			velocityTracker.addMovement(event);
			float deltaX = event.getRawX() - downX;
			if (!swiping && Math.abs(deltaX) > slop) {
				swiping = true;
				listView.requestDisallowInterceptTouchEvent(true);
				// the list must not take the swipe for a tap on the row
				MotionEvent cancel = MotionEvent.obtain(event);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				listView.onTouchEvent(cancel);
				cancel.recycle();
			}
			if (swiping) {
				downView.setTranslationX(deltaX);
				// Alpha falls linearly to 0 at half the list width: in a 1000 px list, a 250 px
				// drag gives 0.5.
				downView.setAlpha(Math.max(0f, 1f - 2f * Math.abs(deltaX) / listView.getWidth()));
				return true;
			}
			break;

		case MotionEvent.ACTION_UP:
			if (velocityTracker == null)
				break;
			float totalX = event.getRawX() - downX;
			velocityTracker.addMovement(event);
			velocityTracker.computeCurrentVelocity(1000);
			float velocityX = velocityTracker.getXVelocity();
			// The row is dismissed if it travelled more than half the width, or if it was swiping
			// and was flung fast enough in the same direction it travelled; a fast fling back
			// toward the start does not dismiss.
			boolean dismiss = Math.abs(totalX) > listView.getWidth() / 2
					|| (swiping && Math.abs(velocityX) >= minFlingVelocity && (velocityX > 0) == (totalX > 0));
			if (dismiss) {
				final View dismissView = downView;
				final int dismissPosition = downPosition;
				// The row leaves toward the side it was dragged, and onDismiss runs only when the
				// animation ends, with a single position.
				dismissView.animate().translationX(totalX > 0 ? listView.getWidth() : -listView.getWidth())
						.alpha(0).setDuration(animationTime).withEndAction(new Runnable() {
							@Override
							public void run() {
								callbacks.onDismiss(listView, new int[] { dismissPosition });
								// The view is restored after the callback because the list
								// recycles row views for other positions.
								dismissView.setTranslationX(0);
								dismissView.setAlpha(1);
							}
						});
			} else if (downView != null) {
				downView.animate().translationX(0).alpha(1).setDuration(animationTime);
			}
			reset();
			break;

		case MotionEvent.ACTION_CANCEL:
			if (downView != null && swiping)
				downView.animate().translationX(0).alpha(1).setDuration(animationTime);
			reset();
			break;
		}
		return false;
	}

	/**
	 * Clears the gesture so the next DOWN starts fresh; recycle returns the tracker to the system
	 * pool.
	 */
	private void reset() {
		if (velocityTracker != null)
			velocityTracker.recycle();
		velocityTracker = null;
		downView = null;
		downPosition = ListView.INVALID_POSITION;
		swiping = false;
	}

	private View findChild(int x, int y) {
		// Hit rects are in the list's coordinates, which match event.getX and getY as received by
		// this listener on the list.
		Rect rect = new Rect();
		for (int i = 0; i < listView.getChildCount(); i++) {
			View child = listView.getChildAt(i);
			child.getHitRect(rect);
			if (rect.contains(x, y))
				return child;
		}
		return null;
	}
}
