/*
 * Tracks one touch gesture at a time on a RecyclerView's rows. ACTION_DOWN records the row under
 * the finger and starts a VelocityTracker; ACTION_MOVE turns the gesture into a swipe once it is
 * mostly horizontal and the listener allows that direction; ACTION_UP decides between dismissing
 * and snapping back. Both the intercept and the touch callbacks go through handleTouch, and reset
 * clears the shared gesture state on down, up and cancel.
 */
package info.infoapp.tospsc.utils;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Swipe-to-dismiss for RecyclerView rows. A row follows the finger horizontally; on release it is
 * dismissed when dragged past half its width, or flung sideways in the drag direction. The
 * listener is told synchronously on ACTION_UP, after the row's translation is reset.
 */
public class SwipeableRecyclerViewTouchListener implements RecyclerView.OnItemTouchListener {

    private final RecyclerView mRecyclerView;
    private final SwipeListener mSwipeListener;
    private final int mSlop, mMinFlingVelocity, mMaxFlingVelocity;

    private View mDownView;
    private int mDownPosition = RecyclerView.NO_POSITION;
    private float mDownX, mDownY;
    private boolean mSwiping;
    private VelocityTracker mVelocityTracker;

    public SwipeableRecyclerViewTouchListener(RecyclerView recyclerView, SwipeListener listener) {
        mRecyclerView = recyclerView;
        mSwipeListener = listener;
        ViewConfiguration vc = ViewConfiguration.get(recyclerView.getContext());
        mSlop = vc.getScaledTouchSlop();
        // The fling floor is sixteen times the system minimum, so only a fast fling counts; slower
        // releases depend on the half-width distance rule.
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        return handleTouch(e);
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        handleTouch(e);
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    /**
     * Returns true while a row is being swiped (or was just dismissed), so the RecyclerView keeps
     * the gesture away from the row's own click handling.
     */
    private boolean handleTouch(MotionEvent e) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Starting with reset ends any gesture left over, e.g. one whose UP never arrived,
                // and recycles its tracker.
                reset();
                mDownView = mRecyclerView.findChildViewUnder(e.getX(), e.getY());
                if (mDownView != null) {
                    // The adapter position can be NO_POSITION, for instance for a row being
                    // removed; MOVE and UP then ignore the gesture.
                    mDownPosition = mRecyclerView.getChildAdapterPosition(mDownView);
                    mDownX = e.getRawX();
                    mDownY = e.getRawY();
                    mVelocityTracker = VelocityTracker.obtain();
                    mVelocityTracker.addMovement(e);
                }
                return false;
            case MotionEvent.ACTION_MOVE: {
                // A null tracker means DOWN hit no row.
                if (mVelocityTracker == null || mDownPosition == RecyclerView.NO_POSITION) {
                    return false;
                }
                mVelocityTracker.addMovement(e);
                float dx = e.getRawX() - mDownX;
                float dy = e.getRawY() - mDownY;
                // With a slop of 16 px, dx 30 and dy 10 start a swipe, since 10 is under 30/2, but
                // dy 20 does not; once started, the check is not repeated.
                if (!mSwiping && Math.abs(dx) > mSlop && Math.abs(dy) < Math.abs(dx) / 2 && canSwipe(dx)) {
                    mSwiping = true;
                    if (mRecyclerView.getParent() != null) {
                        // Stops the RecyclerView's parents from taking over the horizontal drag.
                        mRecyclerView.getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                if (mSwiping) {
                    // Dragging back past the start into a direction the listener forbids holds the
                    // row at 0 instead of moving it there.
                    mDownView.setTranslationX(canSwipe(dx) ? dx : 0);
                }
                return mSwiping;
            }
            case MotionEvent.ACTION_UP: {
                if (mVelocityTracker == null || mDownPosition == RecyclerView.NO_POSITION) {
                    reset();
                    return false;
                }
                mVelocityTracker.addMovement(e);
                // 1000 gives velocities in pixels per second, the unit of the ViewConfiguration
                // limits.
                mVelocityTracker.computeCurrentVelocity(1000);
                float dx = e.getRawX() - mDownX;
                float vx = mVelocityTracker.getXVelocity();
                float vy = mVelocityTracker.getYVelocity();
                // A row 1000 px wide is dismissed by any release beyond 500 px; a shorter drag
                // needs a mostly horizontal fling within the limits whose direction matches the
                // drag, so dx -40 with vx +2000 is not dismissed.
                boolean dismiss = Math.abs(dx) > mDownView.getWidth() / 2f
                        || (Math.abs(vx) >= mMinFlingVelocity && Math.abs(vx) <= mMaxFlingVelocity
                        && Math.abs(vy) < Math.abs(vx) && dx != 0 && (vx < 0) == (dx < 0));
                // canSwipe reads mDownPosition, so this check and the copy of the position must
                // come before reset clears it.
                dismiss = dismiss && canSwipe(dx);
                int position = mDownPosition;
                // A swipe that snaps back still reports true, so the release does not reach the
                // row as a click.
                boolean handled = mSwiping || dismiss;
                reset();
                if (dismiss) {
                    int[] positions = new int[]{position};
                    // The sign of dx picks the side; the position goes in a one-element array
                    // because the listener takes a list of positions.
                    if (dx < 0) {
                        mSwipeListener.onDismissedBySwipeLeft(mRecyclerView, positions);
                    } else {
                        mSwipeListener.onDismissedBySwipeRight(mRecyclerView, positions);
                    }
                }
                return handled;
            }
            case MotionEvent.ACTION_CANCEL:
                reset();
                return false;
            default:
                // Other actions, such as extra pointers, are claimed only while a swipe is in
                // progress.
                return mSwiping;
        }
    }

    /**
     * A dx of 0 is treated as a right swipe.
     */
    private boolean canSwipe(float dx) {
        return dx < 0 ? mSwipeListener.canSwipeLeft(mDownPosition) : mSwipeListener.canSwipeRight(mDownPosition);
    }

    /**
     * Puts the touched row back in place and forgets the gesture.
     */
    private void reset() {
        if (mDownView != null) {
            mDownView.setTranslationX(0);
        }
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
        }
        mVelocityTracker = null;
        mDownView = null;
        mDownPosition = RecyclerView.NO_POSITION;
        mSwiping = false;
    }

    public interface SwipeListener {
        boolean canSwipeLeft(int position);

        boolean canSwipeRight(int position);

        void onDismissedBySwipeLeft(RecyclerView recyclerView, int[] reverseSortedPositions);

        void onDismissedBySwipeRight(RecyclerView recyclerView, int[] reverseSortedPositions);
    }
}
