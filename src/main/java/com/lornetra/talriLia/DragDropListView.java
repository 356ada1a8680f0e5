/*
 * Watches touches in dispatchTouchEvent before the list itself handles them, mapping the finger to
 * a row with pointToPosition. A press records the start row, and each move onto a new row is
 * reported to the drag listener. Release reports the final pair to the drop listener. The two
 * position fields carry one gesture across events, and every event is still passed on to normal
 * list handling.
 */
package com.lornetra.talriLia;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A list whose rows are reordered by dragging a row onto another: the drag listener hears each
 * row passed over, the drop listener the row it was let go on.
 */
public class DragDropListView extends ListView {

    public interface DragListener {
        void drag(int from, int to);
    }

    public interface DropListener {
        void drop(int from, int to);
    }

    private DragListener mDragListener;
    private DropListener mDropListener;
    /**
     * Row under the finger at press time, or INVALID_POSITION when no gesture is running or the
     * press landed between rows.
     */
    private int mDragFrom = INVALID_POSITION;
    /**
     * Last row a move reported; it stays INVALID_POSITION until the finger leaves the start row,
     * which is what separates a tap from a drag.
     */
    private int mDragTo = INVALID_POSITION;

    public DragDropListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDragListener(DragListener listener) {
        mDragListener = listener;
    }

    public void setDropListener(DropListener listener) {
        mDropListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int position = pointToPosition((int) ev.getX(), (int) ev.getY());
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDragFrom = position;
                mDragTo = INVALID_POSITION;
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves inside the start row are ignored until the finger has left it once; after
                // that, returning to the start row is reported too. For example, press on row 2,
                // move over 3 and back to 2 gives drag(2,3) then drag(2,2). Moves over gaps give
                // INVALID_POSITION and are skipped.
                if (mDragFrom != INVALID_POSITION && position != INVALID_POSITION
                        && (position != mDragFrom || mDragTo != INVALID_POSITION)) {
                    mDragTo = position;
                    if (mDragListener != null) {
                        mDragListener.drag(mDragFrom, mDragTo);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // A tap that never left its row has no mDragTo, so no drop is reported. Otherwise
                // the drop uses the last row reached, even if the release happens outside any row.
                if (mDragTo != INVALID_POSITION && mDropListener != null) {
                    mDropListener.drop(mDragFrom, mDragTo);
                }
                mDragFrom = INVALID_POSITION;
                mDragTo = INVALID_POSITION;
                break;
            // A cancelled gesture ends without a drop.
            case MotionEvent.ACTION_CANCEL:
                mDragFrom = INVALID_POSITION;
                mDragTo = INVALID_POSITION;
                break;
        }
        // Handing the event on keeps scrolling and item clicks working alongside the drag
        // tracking.
        return super.dispatchTouchEvent(ev);
    }

    /** Brings the row an item was dropped on into view. */
    public void checkfordrop(int position) {
        // Scrolls only when the row is off screen; setSelection then brings it to the top of the
        // list.
        if (position < getFirstVisiblePosition() || position > getLastVisiblePosition()) {
            setSelection(position);
        }
    }
}
