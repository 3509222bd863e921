/*
 * Lists spec options as name cells. The cell at the public selectedIndex gets a blue background
 * and text, and every other cell is grey. Callers change selectedIndex and notify to move the
 * highlight, and they can also fill the public specs list directly.
 */
package com.ixtarex.zmyd.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.bean.ServiceDetailsBean;

import java.util.ArrayList;
import java.util.List;

public class SpecSelectAdapter extends BaseAdapter {

	private Context context;
	public List<ServiceDetailsBean.Specs> specs;
	/**
	 * Starts at 0, so the first option is highlighted until a caller changes it.
	 */
	public int selectedIndex = 0;

	public SpecSelectAdapter(Context context) {
		this.context = context;
		specs = new ArrayList<ServiceDetailsBean.Specs>();
	}

	@Override
	public int getCount() {
		// Since specs is public and may be reassigned, a null list counts as empty.
		return specs == null ? 0 : specs.size();
	}

	@Override
	public Object getItem(int position) {
		return specs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			view = View.inflate(context, R.layout.list_item_good_selete_type,
					null);
		}
		SpecViewHolder holder = getViewHolder(view);
		ServiceDetailsBean.Specs serviceType = specs.get(position);
		// The name cell is forced to full width on every bind, whatever width the layout declares.
		ViewGroup.LayoutParams layoutParams = holder.nameText.getLayoutParams();
		layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
		holder.nameText.setLayoutParams(layoutParams);

		// Each bind sets either the selected or the unselected style, so recycled cells never keep
		// a stale highlight. For example, with selectedIndex 2 only the third cell is blue.
		if (selectedIndex == position) {
			holder.layout.setBackgroundResource(R.drawable.spec_blue);
			holder.nameText.setTextColor(Color.parseColor("#4b5996"));
		} else {
			holder.layout.setBackgroundResource(R.drawable.spec_gray);
			holder.nameText.setTextColor(Color.parseColor("#a9a9a9"));
		}
		holder.nameText.setText(serviceType.name);
		return view;
	}

	private SpecViewHolder getViewHolder(View view) {
		SpecViewHolder holder = (SpecViewHolder) view.getTag();
		if (holder == null) {
			holder = new SpecViewHolder(view);
			view.setTag(holder);
		}
		return holder;
	}

	private class SpecViewHolder {
		private LinearLayout layout;
		private TextView nameText;

		public SpecViewHolder(View view) {
			layout = (LinearLayout) view.findViewById(R.id.layout);
			nameText = (TextView) view.findViewById(R.id.name);
		}
	}

}
