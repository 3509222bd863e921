/*
 * Shows a post's images from a list of URL strings, one image per row; an empty URL loads nothing.
 */
package com.ixtarex.zmyd.adapter;

import android.content.Context;

import com.ixtarex.zmyd.R;

/**
 * 帖子图片
 */
public class TieZhiImageAdapter extends BaseListAdapter<String> {


    public TieZhiImageAdapter(Context context) {
        super(context, R.layout.item_tiezhi_image);

    }

    @Override
    public void bindView(ViewHolder holder, String item) {
        holder.setImageUrl(R.id.image, item);
    }
}
