/*
 * Shows recommended staff entries as square tiles a third of the screen wide, each with a round
 * avatar, a name and a second label. setRecommends replaces the list and appendRecommends extends
 * it, and both redraw the view. Tapping the avatar opens the detail screen for the entry's ids, or
 * shows a toast when ids is zero or negative.
 */
package com.ixtarex.zmyd.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.bean.HomeBean;
import com.ixtarex.zmyd.ui.activity.MainActivity;
import com.ixtarex.zmyd.ui.activity.StoreTeacherDeatilsActivity;
import com.ixtarex.zmyd.unit.ImageLoaderUtil;
import com.ixtarex.zmyd.unit.ToastUtils;
import com.ixtarex.zmyd.view.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class TeacherAdapter extends BaseAdapter {

    /**
     * Public, so callers can change it directly without the view being notified.
     */
    public List<HomeBean.RecommendRes> recommends;
    private Context context;

    public TeacherAdapter(Context context) {
        recommends = new ArrayList<>();
        this.context = context;
    }

    @Override
    public int getCount() {
        return recommends == null ? 0 : recommends.size();
    }

    public void setRecommends(List<HomeBean.RecommendRes> list) {
        recommends.clear();
        appendRecommends(list);
        notifyDataSetChanged();
    }

    public void appendRecommends(List<HomeBean.RecommendRes> list) {
        if (null != list && list.size() > 0) {
            recommends.addAll(list);
        }
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        return recommends.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_main_home_teacher, null);
        }
        ViewHolder holder = getHolder(convertView);
        // Loads only when slide_pic is non-empty; otherwise the avatar view is left as it was.
        if (!TextUtils.isEmpty(recommends.get(position).slide_pic)) {
            ImageLoaderUtil.displayImage(recommends.get(position).slide_pic, holder.avatar);
        }
        holder.nameText.setText(recommends.get(position).slide_name);
        holder.classText.setText(recommends.get(position).technicianname);

        // Set again on every bind, so a recycled avatar opens the entry at its current position.
        holder.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Zero counts as no target here, while the banner adapter rejects only negative
                // ids.
                if (recommends.get(position).ids <= 0) {
                    ToastUtils.showToast("招募中", context);
                } else {
                    context.startActivity(new Intent(context, StoreTeacherDeatilsActivity.class)
                            .putExtra("id", recommends.get(position).ids));
                }
            }
        });
        return convertView;
    }

    private ViewHolder getHolder(View convertView) {
        ViewHolder holder = (ViewHolder) convertView.getTag();
        if (null == holder) {
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }
        return holder;
    }

    private void resizeView(View view, int x, double height, double width) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // With a screen width of 1080 and x of 3, the slot is 360, so factors of 1 and 1 give a
        // 360 by 360 tile.
        lp.height = (int) ((MainActivity.screenWidth / x) * height);
        lp.width = (int) ((MainActivity.screenWidth / x) * width);
        view.setLayoutParams(lp);
    }

    private class ViewHolder {
        private LinearLayout layout;
        private CircleImageView avatar;
        private TextView nameText;
        private TextView classText;

        public ViewHolder(View view) {
            layout = (LinearLayout) view.findViewById(R.id.teacher_layout);
            // Runs once per inflated row and makes the tile square, one third of the screen wide.
            resizeView(layout, 3, 1, 1);
            avatar = (CircleImageView) view.findViewById(R.id.teacher_avater);
            nameText = (TextView) view.findViewById(R.id.teacher_user_name);
            classText = (TextView) view.findViewById(R.id.teacher_class_name);
        }
    }

}
