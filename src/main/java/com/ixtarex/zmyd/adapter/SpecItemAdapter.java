/*
 * Shows each spec group as a title above a row of labels, one label per child option. A TextView
 * in the label block holds the id of the selected child: the first child at first, then the
 * clicked one. After each click, ServiceDetailsActivity.refreshStockDisplay is called.
 */
package com.ixtarex.zmyd.adapter;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.bean.ServiceDetailsBean;
import com.ixtarex.zmyd.ui.activity.ServiceDetailsActivity;
import com.ixtarex.zmyd.view.LabelsView;

import java.util.ArrayList;
import java.util.List;

public class SpecItemAdapter extends BaseListAdapter<ServiceDetailsBean.Specs> {

	public SpecItemAdapter(Context context) {
		super(context, R.layout.item_goods_spec);
	}

	@Override
	public void bindView(ViewHolder holder, final ServiceDetailsBean.Specs spec) {
		holder.setText(R.id.spec_title, spec.name);
		LinearLayout layout = (LinearLayout) holder.findView(R.id.spec_layout);

		// Emptying the container first stops a recycled row from piling up label blocks from
		// earlier binds.
		layout.removeAllViews();
		layout.addView(createSpecView(context, spec.child));
	}

	private View createSpecView(Context context, final List<ServiceDetailsBean.Specs> specs) {
		View view = View.inflate(context, R.layout.item_spec_gridview, null);
		final TextView idText = (TextView) view.findViewById(R.id.id);
		// Reads the first child, so each group needs at least one child; this matches the label
		// selected at index 0 just below.
		idText.setText(String.valueOf(specs.get(0).id));
		LabelsView labelsView = (LabelsView) view.findViewById(R.id.labels);
		ArrayList<String> list2 = new ArrayList<String>();
		for (int i = 0; i < specs.size(); i++) {
			list2.add(specs.get(i).name);
		}
		labelsView.setLabels(list2);
		labelsView.setSelects(0);
		labelsView.setOnLabelClickListener(new LabelsView.OnLabelClickListener() {

			@Override
			public void onLabelClick(View label, String labelText, int position) {
				// The clicked label's position indexes the same list the labels were built from,
				// so the stored id follows the visible choice.
				idText.setText(String.valueOf(specs.get(position).id));
				ServiceDetailsActivity.refreshStockDisplay();
			}
		});
		return view;
	}



}
