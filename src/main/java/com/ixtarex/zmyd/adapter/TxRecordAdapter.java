/*
 * Binds one withdrawal record: the apply time split across two lines, the amount with a yuan sign,
 * the bank name, the card number, and a colored status label.
 */
package com.ixtarex.zmyd.adapter;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.bean.TXreCordBean;
import com.ixtarex.zmyd.unit.TextFormatUtils;

public class TxRecordAdapter extends BaseListAdapter<TXreCordBean.TXInFo> {

    public TxRecordAdapter(Context context) {
        super(context, R.layout.item_txre_cord);
    }


    @Override
    public void bindView(ViewHolder holder, TXreCordBean.TXInFo txInFo) {

        // The pattern puts a single space between date and time, so the split shows the time on
        // the first line and the date below it.
        String tiem = TextFormatUtils.formatUnixSeconds(txInFo.apply_time, "yyyy-MM-dd HH:mm:ss");
        String[] str = null;
        try {
            str = tiem.split(" ");
            holder.setText(R.id.apply_time, str[1] + "\n" + str[0]);
        } catch (Exception e) {
            holder.setText(R.id.apply_time, tiem);
        }

        holder.setText(R.id.withdraw_fee, "¥ " + txInFo.withdraw_fee);
        holder.setText(R.id.bank_name, txInFo.bank_name);
        holder.setText(R.id.code_number, txInFo.code_number);
        TextView statusV=(TextView)holder.findView(R.id.status);
        // Status is a string compared with "0", "1", "2" and "99", so a null or other value
        // matches nothing and leaves the view as it was.
        if("0".equals(txInFo.status)){
            statusV.setText("未审核");
            statusV.setTextColor(Color.parseColor("#ff0000"));
        }else if("1".equals(txInFo.status)){
            statusV.setText("已受理");
            statusV.setTextColor(Color.parseColor("#666666"));
        }else if("2".equals(txInFo.status)){
            statusV.setText("已转账");
            statusV.setTextColor(Color.parseColor("#666666"));
        }else if("99".equals(txInFo.status)){
            statusV.setText("已驳回申请");
            statusV.setTextColor(Color.parseColor("#FE2F0D"));
        }

    }
}
