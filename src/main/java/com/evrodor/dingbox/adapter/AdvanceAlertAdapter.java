/*
 * Supplies a list view with a fixed set of three alert-timing options, read from string resources.
 * The row at selectedIndex shows a select icon on its right, and every row but the last shows a
 * divider; setSelectedIndex moves that mark and redraws the list.
 */
package com.evrodor.dingbox.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evrodor.dingbox.R;

public class AdvanceAlertAdapter extends BaseAdapter {

    private Context context;

    /**
     * Starts at 0, so the first option is marked until setSelectedIndex is called.
     */
    private int selectedIndex = 0;

    private int[] timeOptions =
            new int[] { R.string.ding_on_time, R.string.ding_5_time, R.string.ding_10_time };

    public AdvanceAlertAdapter(Context context) {
        this.context = context;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return timeOptions.length;
    }

    @Override
    public Object getItem(int i) {
        // Returns no data object; callers identify the option by its position, which getItemId
        // returns unchanged.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        // A new row is inflated and its views are cached in a tag holder. Recycled rows reuse that
        // holder and skip the findViewById lookups.
        if (view == null) {
            view = View.inflate(context, R.layout.ding_item_advance_alert, null);
            viewHolder = new ViewHolder();
            viewHolder.textView = (TextView) view.findViewById(R.id.item_advance_alert_tv);
            viewHolder.divider = view.findViewById(R.id.item_advance_alert_view);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        // Both branches set the drawable, so a recycled row never keeps a stale select icon.
        if (selectedIndex == i) {
            viewHolder.textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ding_item_select_icon, 0);
        } else {
            viewHolder.textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        // For the three options, only position 2 hides its divider.
        if (i == timeOptions.length - 1) {
            viewHolder.divider.setVisibility(View.GONE);
        } else {
            viewHolder.divider.setVisibility(View.VISIBLE);
        }
        viewHolder.textView.setText(context.getString(timeOptions[i]));
        return view;
    }

    static class ViewHolder {
        TextView textView;
        View divider;
    }
}
