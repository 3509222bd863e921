/*
 * Lays out categories three to a row in a list, so row n shows the entries at indexes 3n, 3n+1 and
 * 3n+2. Empty second or third slots are hidden. Tapping a slot opens ClassGoodsList when type is 1
 * or ClassServicesList when type is 2. Either screen gets the category id and the whole bean as
 * JSON. Any other type value makes taps do nothing.
 */
package com.ixtarex.zmyd.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.bean.AllTypeBean;
import com.ixtarex.zmyd.ui.activity.ClassGoodsList;
import com.ixtarex.zmyd.ui.activity.ClassServicesList;
import com.ixtarex.zmyd.ui.activity.MainActivity;
import com.ixtarex.zmyd.unit.DensityUtil;
import com.ixtarex.zmyd.unit.ImageLoaderUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 分类列表Adapter
 */
public class TypeGridAdapter extends BaseAdapter {

	private Context context;

	private List<AllTypeBean> types;

	/**
	 * Chooses where a tap leads; with the default 0 nothing opens until setType sets 1 or 2.
	 */
	public int type = 0;

	public TypeGridAdapter(Context context) {
		this.context = context;
		types = new ArrayList<AllTypeBean>();
	}

	@Override
	public int getCount() {
		// Counts rows, not entries: 7 entries give ceil(7/3) = 3 rows, and 0 entries give 0.
		return types == null ? 0 : (int) Math.ceil((double) types.size() / 3);
	}

	public void setTypes(List<AllTypeBean> list) {
		types.clear();
		addTypes(list);
		notifyDataSetChanged();
	}

	public void addTypes(List<AllTypeBean> list) {
		if (list != null && list.size() > 0) {
			this.types.addAll(list);
		}
		notifyDataSetChanged();
	}

	@Override
	public Object getItem(int position) {
		// Indexes the flat category list directly, so the position is used as an entry index
		// rather than a row index.
		return types.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_class_right_menu, null);
		}
		ViewHolder vh = getViewHolder(convertView);
		// Takes the three entries of this row; with 7 entries, row 2 gets index 6 as first, and 7
		// and 8 are past the end, so second and third are null.
		final AllTypeBean first = types.get(position * 3);
		final AllTypeBean second = position * 3 + 1 < types.size() ? types
				.get(position * 3 + 1) : null;
		final AllTypeBean third = position * 3 + 2 < types.size() ? types
				.get(position * 3 + 2) : null;
		vh.name1.setText(first.name);
		// An empty thumb clears the image, so a reused row does not keep an older one.
		ImageLoaderUtil.displayImage(first.thumb, vh.image1);
		// The click reads getType when tapped, so a later setType change applies to rows already
		// shown.
		vh.layout1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(getType() == 1){
					context.startActivity(new Intent(context,
							ClassGoodsList.class).putExtra("type_id",
							first.id).putExtra("bean", new Gson().toJson(first)));
				}else if(getType() == 2){
					context.startActivity(new Intent(context, ClassServicesList.class).putExtra("type_id", first.id).putExtra("bean", new Gson().toJson(first)));
				}
			}
		});
		// Sets the text, image and listener only when the slot has an entry, then makes it visible
		// again in case a recycled row had hidden it.
		if (second != null) {
			vh.name2.setText(second.name);
			ImageLoaderUtil.displayImage(second.thumb, vh.image2);
			vh.layout2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(getType() == 1){
						context.startActivity(new Intent(context,
								ClassGoodsList.class).putExtra("type_id",
								second.id).putExtra("bean", new Gson().toJson(second)));
					}else if(getType() == 2){
						context.startActivity(new Intent(context,
								ClassServicesList.class).putExtra("type_id",
								second.id).putExtra("bean", new Gson().toJson(second)));
					}
				}
			});
			vh.layout2.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE keeps the empty slot's space in the row, and an invisible view takes no
			// taps, so an old listener on a recycled row cannot fire.
			vh.layout2.setVisibility(View.INVISIBLE);
		}
		if (third != null) {
			vh.name3.setText(third.name);
			ImageLoaderUtil.displayImage(third.thumb, vh.image3);
			vh.layout3.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(getType() == 1){
						context.startActivity(new Intent(context,
								ClassGoodsList.class).putExtra("type_id",
								third.id).putExtra("bean", new Gson().toJson(third)));
					}else if(getType() == 2){
						context.startActivity(new Intent(context,
								ClassServicesList.class).putExtra("type_id",
								third.id).putExtra("bean", new Gson().toJson(third)));
					}
				}
			});
			vh.layout3.setVisibility(View.VISIBLE);
		} else {
			vh.layout3.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}

	private ViewHolder getViewHolder(View convertView) {
		ViewHolder vh = (ViewHolder) convertView.getTag();
		if (vh == null) {
			vh = new ViewHolder(convertView);
			convertView.setTag(vh);
		}
		return vh;
	}

	private class ViewHolder {
		private LinearLayout layout1;
		private ImageView image1;
		private TextView name1;
		private LinearLayout layout2;
		private ImageView image2;
		private TextView name2;
		private LinearLayout layout3;
		private ImageView image3;
		private TextView name3;

		public ViewHolder(View convertView) {
			layout1 = (LinearLayout) convertView.findViewById(R.id.layout1);
			image1 = (ImageView) convertView.findViewById(R.id.type_image1);
			// Makes each image square, sized to one third of the width left after 150dp.
			setImageSize(image1, 3, 1, 1);
			name1 = (TextView) convertView.findViewById(R.id.type_name1);
			layout2 = (LinearLayout) convertView.findViewById(R.id.layout2);
			image2 = (ImageView) convertView.findViewById(R.id.type_image2);
			setImageSize(image2, 3, 1, 1);
			name2 = (TextView) convertView.findViewById(R.id.type_name2);
			layout3 = (LinearLayout) convertView.findViewById(R.id.layout3);
			image3 = (ImageView) convertView.findViewById(R.id.type_image3);
			setImageSize(image3, 3, 1, 1);
			name3 = (TextView) convertView.findViewById(R.id.type_name3);
		}
	}
	
	private void setImageSize(View itemView, int size, double height, double width) {
		ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
		// Subtracts 150dp from the screen width, then divides by size, e.g. width 1080 with 150dp
		// = 450px gives (1080 - 450) / 3 = 210px per side.
		layoutParams.height = (int) (((MainActivity.screenWidth - DensityUtil.dp2px(context, 150.0f)) / size) * height);
		layoutParams.width = (int) (((MainActivity.screenWidth - DensityUtil.dp2px(context, 150.0f)) / size) * width);
		itemView.setLayoutParams(layoutParams);
	}

	public int getType() {
		return type;
	}

	/**
	 * Must be called with 1 or 2 before the user taps, or taps open nothing.
	 */
	public void setType(int type) {
		this.type = type;
	}
	
	
}
