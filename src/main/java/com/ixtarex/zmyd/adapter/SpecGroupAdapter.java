/*
 * Binds each spec group of a product to a row, showing the group name as a title and a LabelsView
 * of its child specs' names. The first child is selected on each bind, and its id is written into
 * a TextView inside the group's view. Picking another label writes that child's id there instead
 * and calls the static GoodsDateilsActivity.initViews().
 */
package com.ixtarex.zmyd.adapter;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.bean.GoodDetailsBean;
import com.ixtarex.zmyd.ui.activity.GoodsDateilsActivity;
import com.ixtarex.zmyd.view.LabelsView;

import java.util.ArrayList;
import java.util.List;

public class SpecGroupAdapter extends BaseListAdapter<GoodDetailsBean.Specs> {

    public SpecGroupAdapter(Context context) {
        super(context, R.layout.item_goods_spec);
    }

    @Override
    public void bindView(ViewHolder holder, GoodDetailsBean.Specs item) {
        holder.setText(R.id.spec_title, item.name);

        LinearLayout specLayout = (LinearLayout) holder.findView(R.id.spec_layout);
        // Without this, a recycled row would stack a new label view under the old ones.
        specLayout.removeAllViews();
        specLayout.addView(createSpecView(context, item.child));
    }

    private View createSpecView(Context context, final List<GoodDetailsBean.Specs> specs) {
        final View specsView = View.inflate(context,R.layout.item_spec_gridview,null);
        final TextView idView = (TextView) specsView.findViewById(R.id.id);
        // specs must hold at least one entry, because an empty child list throws here.
        idView.setText(String.valueOf(specs.get(0).id));

        final LabelsView labels = (LabelsView) specsView.findViewById(R.id.labels);

        ArrayList<String> labelList = new ArrayList<>();
        for(int i=0;i<specs.size();i++){
            labelList.add(specs.get(i).name);
        }

        labels.setLabels(labelList);
        labels.setSelects(0);//默认选中第一项

        labels.setOnLabelClickListener(new LabelsView.OnLabelClickListener() {
            @Override
            public void onLabelClick(View label, String labelText, int position) {
                // position indexes specs directly, because the labels were added in the same order
                // as specs.
                idView.setText(String.valueOf(specs.get(position).id));
                GoodsDateilsActivity.initViews();
            }
        });

        return specsView;
    }
}
