/*
 * Shows one image per row: each item is a URL string that is logged and then loaded into the row's
 * image view.
 */
package com.ixtarex.zmyd.adapter;

import android.content.Context;

import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.unit.LogUtil;

public class ImageDetailAdapter extends BaseListAdapter<String> {
    public ImageDetailAdapter(Context context) {
        super(context, R.layout.item_integral_good_details);
    }

    @Override
    public void bindView(ViewHolder viewHolder, String url) {
        LogUtil.logError(url);
        viewHolder.setImageUrl(R.id.image,url);
    }
}
