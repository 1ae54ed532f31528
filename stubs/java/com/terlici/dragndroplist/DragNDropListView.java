// Stand-in for DragNDropListView (com.terlici.dragndroplist): a list whose rows are dragged by
// their handle to a new place. The row follows the finger; where it is let go, the adapter puts
// it, and the listener hears the drag and the drop.
package com.terlici.dragndroplist;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

public class DragNDropListView extends ListView {
    public interface OnItemDragNDropListener {
        void onItemDrag(DragNDropListView parent, View view, int position, long id);

        void onItemDrop(DragNDropListView parent, View view, int startPosition, int endPosition, long id);
    }

    private DragNDropSimpleAdapter adapter;
    private OnItemDragNDropListener listener;
    private int startPosition = INVALID_POSITION;
    private View dragView;
    private float downY;

    public DragNDropListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDragNDropAdapter(DragNDropSimpleAdapter adapter) {
        this.adapter = adapter;
        setAdapter(adapter);
    }

    public void setOnItemDragNDropListener(OnItemDragNDropListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return event.getAction() == MotionEvent.ACTION_DOWN && startDrag(event) || super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (startPosition == INVALID_POSITION) {
            return event.getAction() == MotionEvent.ACTION_DOWN && startDrag(event) || super.onTouchEvent(event);
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                dragView.setTranslationY(event.getY() - downY);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                drop(event.getY());
                break;
            default:
                break;
        }
        return true;
    }

    private boolean startDrag(MotionEvent event) {
        if (startPosition != INVALID_POSITION) {
            return true;
        }
        int position = pointToPosition((int) event.getX(), (int) event.getY());
        if (adapter == null || position == INVALID_POSITION) {
            return false;
        }
        View row = getChildAt(position - getFirstVisiblePosition());
        View handle = row.findViewById(adapter.getDragHandler());
        Rect hit = new Rect();
        if (handle == null) {
            return false;
        }
        handle.getDrawingRect(hit);
        offsetDescendantRectToMyCoords(handle, hit);
        if (!hit.contains((int) event.getX(), (int) event.getY())) {
            return false;
        }
        startPosition = position;
        dragView = row;
        downY = event.getY();
        if (listener != null) {
            listener.onItemDrag(this, row, position, adapter.getItemId(position));
        }
        return true;
    }

    private void drop(float y) {
        dragView.setTranslationY(0);
        int end = pointToPosition(getWidth() / 2, (int) y);
        if (end == INVALID_POSITION) {
            end = y < 0 ? getFirstVisiblePosition() : getCount() - 1;
        }
        int start = startPosition;
        long id = adapter.getItemId(start);
        startPosition = INVALID_POSITION;
        adapter.onItemDrop(start, end);
        if (listener != null) {
            listener.onItemDrop(this, dragView, start, end, id);
        }
    }
}
