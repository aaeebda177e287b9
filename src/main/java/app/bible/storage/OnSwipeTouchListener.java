package app.bible.storage;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that turns flings into swipe callbacks: left and right (tab or chapter
 * navigation), and down / up (show / hide the reader's controls). It never consumes the touch,
 * so the list underneath still scrolls and its items can still be clicked.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {
    /**
     * Minimum travel in pixels along the dominant axis before a fling counts as a swipe.
     */
    private static final int SWIPE_THRESHOLD = 100;
    /**
     * Minimum fling speed on that axis, in pixels per second.
     */
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;

    private final GestureDetector gestureDetector;

    public OnSwipeTouchListener(Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // The start event can be null; such a fling is ignored.
                if (e1 == null || e2 == null) {
                    return false;
                }
                float diffX = e2.getX() - e1.getX();
                float diffY = e2.getY() - e1.getY();
                // The larger displacement decides the axis. A fling with equal |diffX| and |diffY|
                // is treated as vertical.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffX > 0) {
                            onSwipeRight();
                        } else {
                            onSwipeLeft();
                        }
                        return true;
                    }
                } else if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                    // Screen y grows downwards, so a positive diffY is a finger moving down.
                    if (diffY > 0) {
                        onShowControls();
                    } else {
                        onHideControls();
                    }
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        return false;
    }

    /** Finger moved right to left. */
    public void onSwipeLeft() {
    }

    /** Finger moved left to right. */
    public void onSwipeRight() {
    }

    /** Finger moved down (back towards the top of the text): controls are shown again. */
    public void onShowControls() {
    }

    /** Finger moved up (reading on): controls make room for the text. */
    public void onHideControls() {
    }
}
