/*
 * Turns a ListView into a reorderable list. A press on the visible child with the drag id is
 * intercepted, and the moves that follow report each newly entered row to the DragListener. The
 * lift reports the start row and the last row entered to the DropListener. Outside a drag, remove
 * mode 1 feeds touches to a GestureDetector whose sideways fling removes the row it began on.
 * mSrcPos and mDragPos carry a drag from press to lift or cancel.
 */
package com.dalravel.util;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * A ListView whose rows can be dragged by their child view with the drag id and dropped on another
 * row, and, in remove mode 1, removed by a sideways fling. A null listener switches its gesture
 * off.
 */
public class DnDListView extends ListView {
    private static final String TAG = "DnDListView";
    /**
     * The only remove mode with any behaviour; every other value leaves fling removal off.
     */
    private static final int REMOVE_FLING = 1;

    public interface DragListener {
        void onDrag(int from, int to);
    }

    public interface DropListener {
        void onDrop(int from, int to);
    }

    public interface RemoveListener {
        void onRemove(int which);
    }

    private DragListener mDragListener;
    private DropListener mDropListener;
    private RemoveListener mRemoveListener;
    private int mDragId = 0;
    private int mRemoveMode = 0;
    // the row the drag started at and the row it is over now
    private int mSrcPos = INVALID_POSITION;
    /**
     * INVALID_POSITION in mSrcPos means no drag is running, so onTouchEvent hands events on to the
     * fling detector or the ListView.
     */
    private int mDragPos = INVALID_POSITION;
    private GestureDetector mGestureDetector;

    public DnDListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Only a fling faster sideways than vertically counts, and it is judged at the row
                // under its starting point e1, not where it ends.
                if (e1 == null || Math.abs(velocityX) <= Math.abs(velocityY))
                    return false;
                int pos = pointToPosition((int)e1.getX(), (int)e1.getY());
                if (pos == INVALID_POSITION)
                    return false;
                Log.v(TAG, "remove " + pos);
                mRemoveListener.onRemove(pos);
                return true;
            }
        });
    }

    public void setDragId(int id) {
        mDragId = id;
    }

    public void setRemoveMode(int mode) {
        mRemoveMode = mode;
    }

    public void setDragListener(DragListener l) {
        mDragListener = l;
    }

    public void setDropListener(DropListener l) {
        mDropListener = l;
    }

    public void setRemoveListener(RemoveListener l) {
        mRemoveListener = l;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A drag can only start on a press, and only while a drag or drop listener is set.
        if (ev.getAction() == MotionEvent.ACTION_DOWN && (mDragListener != null || mDropListener != null)) {
            int x = (int)ev.getX();
            int y = (int)ev.getY();
            int pos = pointToPosition(x, y);
            if (pos != INVALID_POSITION) {
                // Child views are indexed from the first visible row, so adapter position 5 with
                // row 3 first on screen is child 2.
                View row = getChildAt(pos - getFirstVisiblePosition());
                View dragger = row.findViewById(mDragId);
                if (dragger != null && dragger.getVisibility() == View.VISIBLE) {
                    Rect r = new Rect();
                    dragger.getDrawingRect(r);
                    // The handle's rect is moved into list coordinates so it can be tested against
                    // the touch point.
                    offsetDescendantRectToMyCoords(dragger, r);
                    if (r.contains(x, y)) {
                        Log.v(TAG, "drag " + pos);
                        mSrcPos = pos;
                        mDragPos = pos;
                        // Returning true takes this press and the rest of the gesture away from
                        // the rows and sends them to onTouchEvent.
                        return true;
                    }
                }
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mSrcPos != INVALID_POSITION) {
            switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                int pos = pointToPosition((int)ev.getX(), (int)ev.getY());
                // onDrag fires once per newly entered row, always from the start row: dragging row
                // 0 down over rows 1 and 2 gives (0,1) then (0,2).
                if (pos != INVALID_POSITION && pos != mDragPos) {
                    mDragPos = pos;
                    if (mDragListener != null)
                        mDragListener.onDrag(mSrcPos, pos);
                }
                break;
            case MotionEvent.ACTION_UP:
                // The drop names the last row entered; a press released without moving gives
                // onDrop(from, from), since mDragPos started equal to mSrcPos.
                Log.v(TAG, "drop " + mSrcPos + " -> " + mDragPos);
                if (mDropListener != null)
                    mDropListener.onDrop(mSrcPos, mDragPos);
                mSrcPos = INVALID_POSITION;
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled drag ends without any onDrop.
                mSrcPos = INVALID_POSITION;
                break;
            }
            // Every event of a drag is consumed, so the list neither scrolls nor clicks while a
            // row is dragged.
            return true;
        }
        // The listener check here is what keeps mRemoveListener non-null inside onFling.
        if (mRemoveMode == REMOVE_FLING && mRemoveListener != null && mGestureDetector.onTouchEvent(ev)) {
            // the fling removed a row: the list itself must not take it for a click
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
            return true;
        }
        return super.onTouchEvent(ev);
    }
}
