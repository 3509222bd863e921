/*
 * Feeds a grid of category tiles, each showing an image and a name from a
 * GoodsTypeOrStoreTypeBean. Callers fill the types list through replaceTypes or appendTypes, and
 * both refresh the grid. getView reuses or inflates a row view, keeps its widgets in a
 * TypeViewHolder stored as the view tag, and binds the item at that position. The image is a
 * square a quarter of the screen width wide, and tapping it opens the goods list for that
 * category's id.
 */
package com.ixtarex.zmyd.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.bean.GoodsTypeOrStoreTypeBean;
import com.ixtarex.zmyd.ui.activity.GoodsListViewActivity;
import com.ixtarex.zmyd.ui.activity.MainActivity;
import com.ixtarex.zmyd.unit.ImageLoaderUtil;
import com.ixtarex.zmyd.view.ScaleImageView;

import java.util.ArrayList;
import java.util.List;

public class GoodsTypeAdapter extends BaseAdapter {
    private Context context;
    /**
     * Public and created empty in the constructor, so callers can read it directly; changes made
     * to it that way are not followed by notifyDataSetChanged unless the caller calls it.
     */
    public List<GoodsTypeOrStoreTypeBean> types;

    public GoodsTypeAdapter(Context context) {
        this.context = context;
        types = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return types == null ? 0 : types.size();
    }

    /**
     * 全部替换列表数据
     */
    public void replaceTypes(List<GoodsTypeOrStoreTypeBean> types) {
        // Clearing first means a null or empty argument leaves the grid empty rather than
        // unchanged.
        this.types.clear();
        this.appendTypes(types);
        notifyDataSetChanged();
    }

    /**
     * 添加附加列表数据
     */
    public void appendTypes(List<GoodsTypeOrStoreTypeBean> types) {
        // A null or empty list adds nothing, yet the grid is still refreshed.
        if (types != null && types.size() > 0) {
            this.types.addAll(types);
        }
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        return types.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_main_class_grid_item, null);
        }

        TypeViewHolder holder = getHolder(convertView);


        final GoodsTypeOrStoreTypeBean data = types.get(position);

        // An empty thumb clears a recycled view, so it does not show the previous category's image.
        ImageLoaderUtil.displayImage(data.thumb, holder.image);
        holder.name.setText(data.name);

        // A new listener is set on every bind, so a reused view opens the category it now shows
        // and not the one it was first built for.
        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(new Intent(context, GoodsListViewActivity.class)
                        .putExtra("type_id", data.id));
            }
        });
        return convertView;
    }

    /**
     * 获取ViewHolder
     */
    private TypeViewHolder getHolder(View convertView) {
        TypeViewHolder holder = (TypeViewHolder) convertView.getTag();
        if (holder == null) {
            holder = new TypeViewHolder(convertView);
            convertView.setTag(holder);
        }
        return holder;
    }

    private class TypeViewHolder {
        private ScaleImageView image;
        private TextView name;

        public TypeViewHolder(View convertView) {
            image = (ScaleImageView) convertView.findViewById(R.id.type_image);
            // Sized once per inflated view: with a screen width of 1080 and 4 columns, the image
            // becomes 270 by 270.
            scaleLayout(image, 4, 1, 1);
            name = (TextView) convertView.findViewById(R.id.type_name);
        }
    }

    /**
     * 调整视图尺寸
     */
    private void scaleLayout(View view, int column, double heightRatio, double widthRatio) {
        // Each side is screenWidth divided by column, times its ratio; the params are changed in
        // place and set back so the view lays out again.
        ViewGroup.LayoutParams param = view.getLayoutParams();
        param.height = (int) (MainActivity.screenWidth / column * heightRatio);
        param.width = (int) (MainActivity.screenWidth / column * widthRatio);
        view.setLayoutParams(param);
    }
}
