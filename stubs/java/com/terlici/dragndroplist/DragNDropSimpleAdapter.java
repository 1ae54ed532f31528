// Stand-in for DragNDropListView (com.terlici.dragndroplist): a SimpleAdapter whose rows can be
// put in a new order. getItem follows the new order; getItemId gives the row's original data index.
package com.terlici.dragndroplist;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

public class DragNDropSimpleAdapter extends SimpleAdapter {
    private final int handler;
    private int[] order;

    public DragNDropSimpleAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to, int handler) {
        super(context, data, resource, from, to);
        this.handler = handler;
        order = new int[data.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /** The id of the view in each row that a drag starts from. */
    public int getDragHandler() {
        return handler;
    }

    @Override
    public Object getItem(int position) {
        return super.getItem(order[position]);
    }

    @Override
    public long getItemId(int position) {
        return order[position];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return super.getView(order[position], convertView, parent);
    }

    /** Moves the row at start to end; the rows between shift by one. */
    public void onItemDrop(int start, int end) {
        int moved = order[start];
        int step = start < end ? 1 : -1;
        for (int i = start; i != end; i += step) {
            order[i] = order[i + step];
        }
        order[end] = moved;
        notifyDataSetChanged();
    }
}
