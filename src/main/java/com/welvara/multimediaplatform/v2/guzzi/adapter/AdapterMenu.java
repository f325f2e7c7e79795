/*
 * Fills a drawer-style list with one row per string, pairing each label with an icon whose name
 * sits at the same index of a string array resource.
 */
package com.welvara.multimediaplatform.v2.guzzi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvara.multimediaplatform.R;

import java.util.ArrayList;

public class AdapterMenu extends ArrayAdapter<String>{
	Context context;
	private ArrayList<String> TextValue=new ArrayList<String>();
	private String[] mMenuImages;

	public AdapterMenu(Context context, ArrayList<String> values) {
		super(context, R.layout.row_of_drawer, values);
		this.context = context;
		TextValue = values;

	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Each call inflates a new row, so nothing set on an earlier row can carry over to this
		// one.
		View rowView = inflater.inflate(R.layout.row_of_drawer, parent, false);

		TextView tvTitle = (TextView) rowView.findViewById(R.id.tvTitle);
		ImageView imgView = (ImageView)rowView.findViewById(R.id.ivIcon);

		tvTitle.setText(TextValue.get(position));


		mMenuImages = context.getResources().getStringArray(R.array.menu_image_array);
		// menu_image_array needs an entry at this position; getIdentifier turns that name into a
		// drawable id, and a name with no matching drawable gives 0.
		int id = context.getResources().getIdentifier(mMenuImages[position], "drawable", context.getPackageName());
		imgView.setImageResource(id);
		return rowView;
	}

}
