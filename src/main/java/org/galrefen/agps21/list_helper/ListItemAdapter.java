/*
 * Turns a list of ListItem objects into list-view rows, each showing one item's text. The adapter
 * keeps its own reference to the list passed to the superclass, and getView reads items by
 * position from it.
 */
package org.galrefen.agps21.list_helper;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import org.galrefen.agps21.R;

public class ListItemAdapter extends ArrayAdapter<ListItem> {
    Context context;
    int layoutResourceId;
    ListItem data[] = null;

    /**
     * Overwritten on every getView call, so it only refers to the last row built; each row keeps
     * its own holder through setTag.
     */
    ListItemHolder holder = null;
    ArrayList<ListItem> array;

    public ListItemAdapter(Context context, int layoutResourceId,
                           ArrayList<ListItem> array) {
        super(context, layoutResourceId, array);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.array = array;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        ListItem listItem = array.get(position);

        holder = new ListItemHolder();
        View row = inflater.inflate(R.layout.list_view_item, null);
        holder.listItemText = row.findViewById(R.id.listViewItem);
        holder.listItemText.setText(listItem.listItemText);

        row.setTag(holder);

        return row;
    }

    class ListItemHolder {
        public TextView listItemText;
    }

}
