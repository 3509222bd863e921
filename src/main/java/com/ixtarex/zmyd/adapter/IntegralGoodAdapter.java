/*
 * Lists goods, each showing thumbnail, name and the needjf value followed by 分. A tap on the row
 * opens the goods details screen by id. A tap on the exchange text first fetches the same details
 * from the server. IntegralExchangeCallback then opens the order confirmation with the id, a
 * quantity of 1 and the details as JSON.
 */
package com.ixtarex.zmyd.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.google.gson.Gson;
import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.bean.IntegralGoodDetailsBean;
import com.ixtarex.zmyd.bean.XiaoFeiIntegralBean;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.ui.activity.ConfirmOrderIntegralGood;
import com.ixtarex.zmyd.ui.activity.IntegralGoodDetailsActivity;
import com.ixtarex.zmyd.unit.LogUtil;

public class IntegralGoodAdapter extends BaseListAdapter<XiaoFeiIntegralBean.Res> {
    /**
     * Holds the last parsed details reply; each exchange callback overwrites it before starting
     * the confirmation screen.
     */
    private IntegralGoodDetailsBean goodDetails;

    public IntegralGoodAdapter(Context context) {
        super(context, R.layout.item_integral_good);
    }

    @Override
    public void bindView(ViewHolder viewHolder, final XiaoFeiIntegralBean.Res res) {
        viewHolder.setImageUrl(R.id.goods_thumb, res.goods_thumb);
        viewHolder.setText(R.id.goods_name, res.goods_name);
        viewHolder.setText(R.id.needjf, res.needjf + "分");
        viewHolder.setLayoutClick(R.id.layout, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(new Intent(context, IntegralGoodDetailsActivity.class)
                .putExtra("id",res.id));
            }
        });
        viewHolder.setTextClick(R.id.text_duihuan, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The goods id is handed to the callback too, because the confirmation screen
                // needs it alongside the fetched details.
                ApiRequests.getIntegralGoodDetails(context, res.id, new IntegralExchangeCallback(context,res.id));
            }
        });

    }

    /**
     * 兑换商品
     */
    private class IntegralExchangeCallback extends ApiResponseHandler{
        private int  goodId;
        public IntegralExchangeCallback(Context context,int GOOD_ID) {
            super(context);
            enableLoading();
            goodId = GOOD_ID;
        }

        @Override
        public void onInfoString(String info) {
            super.onInfoString(info);
            // The reply is parsed and then serialised again with Gson, so the next screen receives
            // the details as a JSON string extra named conn.
            goodDetails = new Gson().fromJson(info, IntegralGoodDetailsBean.class);
            LogUtil.logError(goodDetails.toString());
            IntegralGoodAdapter.this.context.startActivity(new Intent(IntegralGoodAdapter.this.context,ConfirmOrderIntegralGood.class)
            .putExtra("id",goodId)
            .putExtra("number",1).putExtra("conn",new Gson().toJson(goodDetails)));//传对象也传数量
        }
    }
}
