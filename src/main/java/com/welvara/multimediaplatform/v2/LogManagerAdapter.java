/*
 * Array adapter for three-column rows: the items list sets the row count and main text, while two
 * parallel lists give the detail and size text at the same position, so both must be at least as
 * long as items. A row is inflated from the given layout only when no recycled view is passed in,
 * and each row's background is reset to transparent.
 */
package com.welvara.multimediaplatform.v2;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.welvara.multimediaplatform.R;

import java.util.List;

public class LogManagerAdapter extends ArrayAdapter<String> {

    private Context mContext;
    private int id;
    private List<String> items;
    private List<String> cod;
    private List<String> sizes;

    public LogManagerAdapter(Context context, int rid, List<String> ls1, List<String> ls2, List<String> ls3) {
        super(context, rid, ls1);

        mContext = context;
        id = rid;
        items = ls1;
        cod = ls2;
        sizes = ls3;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View mView = convertView;

        if (mView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent, so any layout params on the row layout's root are not
            // applied.
            mView = inflater.inflate(id, null);
        }

        ((TextView) mView.findViewById(R.id.textView_main)).setText( items.get(position));
        ((TextView) mView.findViewById(R.id.textView_detail)).setText( cod.get(position));
        ((TextView) mView.findViewById(R.id.textView_size)).setText( sizes.get(position));
        mView.setBackgroundColor( Color.TRANSPARENT);

        return mView;
    }
}
