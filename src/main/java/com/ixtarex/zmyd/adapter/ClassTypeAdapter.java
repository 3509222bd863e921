/*
 * Shows categories in a list where each row holds up to four cells, and opens a goods or services
 * listing when a cell is tapped. The caller fills the shared items list through setItems or
 * addItems. getCount turns the list's size into a row count, and getView takes the four entries
 * for each row and binds them into a recycled row through a ViewHolder kept in the view's tag. The
 * mode passed to the constructor picks which listing a tap opens, and the tapped entry travels
 * along as JSON. Cell images are sized once, when a holder is created, from
 * MainActivity.screenWidth.
 */
package com.ixtarex.zmyd.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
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
import com.ixtarex.zmyd.unit.ImageLoaderUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述:所有分类适配器
 */
public class ClassTypeAdapter extends BaseAdapter {
    /**
     * Flat list of categories, where row r shows entries 4r to 4r+3. It is public, so the view
     * only learns of direct changes to it through notifyDataSetChanged.
     */
    public List<AllTypeBean> items = new ArrayList<>();
    private Context context;
    /**
     * A value of 0 makes taps open ClassGoodsList and 1 makes them open ClassServicesList; with
     * any other value a tap does nothing.
     */
    private int mode;

    public ClassTypeAdapter(Context context, int mode) {
        this.context = context;
        this.mode = mode;
    }

    @Override
    public int getCount() {
        // Rows of four, rounded up: 9 entries give ceil(2.25) = 3 rows, the last holding a single
        // cell. An empty list gives 0 rows.
        return items == null ? 0 : (int) Math.ceil(items.size() / 4.0);
    }


    /**
     * The same list object is cleared and refilled, not replaced, so other code holding a
     * reference to items sees the new contents.
     */
    public void setItems(List<AllTypeBean> list) {
        items.clear();
        addItems(list);
        notifyDataSetChanged();
    }

    /**
     * Null or empty input adds nothing but still refreshes the view.
     */
    public void addItems(List<AllTypeBean> list) {
        if (list != null && list.size() > 0) {
            items.addAll(list);
        }
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_main_class_list_item, null);
        }
        ViewHolder vHolder = getHolder(convertView);
        // Because getCount rounds up, every row index maps to at least one entry, so the first
        // cell is always filled. For example, row 2 of 9 entries reads index 8 and leaves cells 2
        // to 4 empty.
        final AllTypeBean bean1 = items.get(position * 4);
        // Cells past the end of the list get null here and are hidden below.
        final AllTypeBean bean2 = position * 4 + 1 < items.size() ? items.get(position * 4 + 1) : null;
        final AllTypeBean bean3 = position * 4 + 2 < items.size() ? items.get(position * 4 + 2) : null;
        final AllTypeBean bean4 = position * 4 + 3 < items.size() ? items.get(position * 4 + 3) : null;
        vHolder.name1.setText(bean1.name);
        // Without a thumb, the image view is cleared, so a recycled row shows no older picture.
        ImageLoaderUtil.displayImage(bean1.thumb, vHolder.image1);
        vHolder.layout1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The category id and the whole entry as JSON are both put on the intent, so the
                // listing screen receives both.
                if (mode == 0) {
                    context.startActivity(new Intent(context, ClassGoodsList.class).putExtra("type_id", bean1.id).putExtra("bean", new Gson().toJson(bean1)));
                } else if (mode == 1) {
                    context.startActivity(new Intent(context, ClassServicesList.class).putExtra("type_id", bean1.id).putExtra("bean", new Gson().toJson(bean1)));
                }
            }
        });
        if (bean2 == null) {
            // INVISIBLE rather than GONE keeps the empty slot's space in the row layout.
            vHolder.layout2.setVisibility(View.INVISIBLE);
        } else {
            vHolder.name2.setText(bean2.name);
            ImageLoaderUtil.displayImage(bean2.thumb, vHolder.image2);
            vHolder.layout2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mode == 0) {
                        context.startActivity(new Intent(context, ClassGoodsList.class).putExtra("type_id", bean2.id).putExtra("bean", new Gson().toJson(bean2)));
                    } else if (mode == 1) {
                        context.startActivity(new Intent(context, ClassServicesList.class).putExtra("type_id", bean2.id).putExtra("bean", new Gson().toJson(bean2)));
                    }
                }
            });
            // A recycled row may have had this cell hidden for a shorter last row, so the cell
            // must be made visible again.
            vHolder.layout2.setVisibility(View.VISIBLE);
        }
        if (bean3 == null) {
            vHolder.layout3.setVisibility(View.INVISIBLE);
        } else {
            vHolder.name3.setText(bean3.name);
            ImageLoaderUtil.displayImage(bean3.thumb, vHolder.image3);
            vHolder.layout3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mode == 0) {
                        context.startActivity(new Intent(context, ClassGoodsList.class).putExtra("type_id", bean3.id).putExtra("bean", new Gson().toJson(bean3)));
                    } else if (mode == 1) {
                        context.startActivity(new Intent(context, ClassServicesList.class).putExtra("type_id", bean3.id).putExtra("bean", new Gson().toJson(bean3)));
                    }
                }
            });
            vHolder.layout3.setVisibility(View.VISIBLE);
        }

        if (bean4 == null) {
            vHolder.layout4.setVisibility(View.INVISIBLE);
        } else {


            vHolder.name4.setText(bean4.name);
            ImageLoaderUtil.displayImage(bean4.thumb, vHolder.image4);
            vHolder.layout4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mode == 0) {
                        context.startActivity(new Intent(context, ClassGoodsList.class).putExtra("type_id", bean4.id).putExtra("bean", new Gson().toJson(bean4)));
                    } else if (mode == 1) {
                        context.startActivity(new Intent(context, ClassServicesList.class).putExtra("type_id", bean4.id).putExtra("bean", new Gson().toJson(bean4)));
                    }
                }
            });

            vHolder.layout4.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    /**
     * Builds the holder only the first time a row view is seen and stores it in the tag, so
     * findViewById and resizeView run once per inflated view.
     */
    private ViewHolder getHolder(View v) {
        ViewHolder holder = (ViewHolder) v.getTag();
        if (holder == null) {
            holder = new ViewHolder(v);
            v.setTag(holder);
        }
        return holder;
    }

    /**
     * Holds the layout, image and name views of all four cells of one row.
     */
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
        private LinearLayout layout4;
        private ImageView image4;
        private TextView name4;

        public ViewHolder(View v) {
            layout1 = (LinearLayout) v.findViewById(R.id.type_layout1);
            image1 = (ImageView) v.findViewById(R.id.type_image1);
            // Each image becomes a square a quarter of the screen width on a side.
            resizeView(image1, 4, 1.0, 1.0);
            name1 = (TextView) v.findViewById(R.id.type_name1);
            layout2 = (LinearLayout) v.findViewById(R.id.type_layout2);
            image2 = (ImageView) v.findViewById(R.id.type_image2);
            resizeView(image2, 4, 1.0, 1.0);
            name2 = (TextView) v.findViewById(R.id.type_name2);
            layout3 = (LinearLayout) v.findViewById(R.id.type_layout3);
            image3 = (ImageView) v.findViewById(R.id.type_image3);
            resizeView(image3, 4, 1.0, 1.0);
            name3 = (TextView) v.findViewById(R.id.type_name3);
            layout4 = (LinearLayout) v.findViewById(R.id.type_layout4);
            image4 = (ImageView) v.findViewById(R.id.type_image4);
            resizeView(image4, 4, 1.0, 1.0);
            name4 = (TextView) v.findViewById(R.id.type_name4);

        }
    }

    /**
     * @param v        重置尺寸的view
     * @param measure  每行显示的个数
     * @param rateOne  高度变化比率
     * @param rateTwo  宽度变化比率
     */
    private void resizeView(View v, int measure, double rateOne, double rateTwo) {
        // Height and width are screenWidth / measure, each scaled by its own ratio. For example, a
        // 1080-pixel screen with measure 4 and both ratios 1.0 gives 270 by 270. This relies on
        // the inflated layout having already given the view layout params.
        ViewGroup.LayoutParams params = v.getLayoutParams();
        params.height = (int) (MainActivity.screenWidth / measure * rateOne);
        params.width = (int) (MainActivity.screenWidth / measure * rateTwo);
        v.setLayoutParams(params);
    }
}
