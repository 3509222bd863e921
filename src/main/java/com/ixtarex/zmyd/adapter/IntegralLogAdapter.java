/*
 * Binds each IntegralMingXiBean.Info entry's order_sn and msg into the row's two text views; rows
 * set no click handler.
 */
package com.ixtarex.zmyd.adapter;

import android.content.Context;

import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.bean.IntegralMingXiBean;

public class IntegralLogAdapter extends BaseListAdapter<IntegralMingXiBean.Info> {
    public IntegralLogAdapter(Context context) {
        super(context, R.layout.item_integral_mingxi);
    }

    @Override
    public void bindView(ViewHolder viewHolder, IntegralMingXiBean.Info info) {
        viewHolder.setText(R.id.order_sn, info.order_sn);
        viewHolder.setText(R.id.msg, info.msg);
    }
}
