/*
 * Backs a list with one row per entry of the objects list, but each row shows the string at the
 * same position in the separate cod list, not the entry itself. getView reuses a recycled row when
 * one is passed in and otherwise inflates the layout given to the constructor. It then fills
 * textView1 and clears the row's background.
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

public class PdfAdapter extends ArrayAdapter<String> {
    private Context mContext;
    private int id;
    private List<String> items ;
    private List<String> cod;

    public PdfAdapter(Context context, int textViewResourceId,
                     List<String> objects, List<String> cod) {
        super(context, textViewResourceId, objects);
        mContext = context;
        id = textViewResourceId;
        items = objects ;
        this.cod = cod;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View mView = convertView ;
        if (mView == null)
        {
            LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mView = vi.inflate(id, null);
        }

        TextView tv = (TextView)mView.findViewById(R.id.textView1);

        // The row count comes from objects through ArrayAdapter, so cod must hold at least as many
        // entries as objects.
        tv.setText(cod.get(position));

        mView.setBackgroundColor(Color.TRANSPARENT);

        return mView;
    }


}
