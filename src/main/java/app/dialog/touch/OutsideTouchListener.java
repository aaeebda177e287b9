/*
 * Forwards touches that land outside a dialog's content area to the dialog itself, so the dialog's
 * own outside-touch handling runs. The constructor fixes the container's top-left offset and the
 * window touch slop. onTouch rebuilds the content rectangle on every event from the current
 * android.R.id.content layout. Touches inside it pass through, and a copy of any other touch goes
 * to Dialog.onTouchEvent.
 */
package app.dialog.touch;

import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class OutsideTouchListener implements View.OnTouchListener {

    private final Dialog dialog;
    private final int contentLeft;
    private final int contentTop;
    private final int touchSlop;

    public OutsideTouchListener(Dialog dialog, Rect containerRect) {
        this.dialog = dialog;
        this.contentLeft = containerRect.left;
        this.contentTop = containerRect.top;
        this.touchSlop = ViewConfiguration.get(dialog.getContext()).getScaledWindowTouchSlop();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        View dialogContentContainer = v.findViewById(android.R.id.content);
        // The rectangle is the constructor's offset plus the content view's position in its
        // parent. For a container at (40, 100) and content at (0, 20) sized 600x800, the rectangle
        // spans 40..640 by 120..920.
        int left = contentLeft + dialogContentContainer.getLeft();
        int right = left + dialogContentContainer.getWidth();
        int top = contentTop + dialogContentContainer.getTop();
        int bottom = top + dialogContentContainer.getHeight();
        RectF contentRect = new RectF(left, top, right, bottom);
        if (contentRect.contains(event.getX(), event.getY())) {
            // inside dialog
            return false;
        }
        // outside dialog
        MotionEvent newEvent = MotionEvent.obtain(event);
        if (event.getAction() == MotionEvent.ACTION_UP) {
            newEvent.setAction(MotionEvent.ACTION_OUTSIDE);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            newEvent.setAction(MotionEvent.ACTION_DOWN);
            // before P: report a down event just outside the container
            newEvent.setLocation(-touchSlop - 1, -touchSlop - 1);
        }
        v.performClick();
        return dialog.onTouchEvent(newEvent);
    }
}
