/*
 * Shows a store's teachers with avatar, nickname and name, and an HTML-rendered short description,
 * and opens the teacher details screen on tap. replaceTeachers and appendTeachers maintain the
 * backing list and notify the view. getView recycles rows through a holder kept in each view's
 * tag. The red envelope value given at construction goes with every details launch.
 */
package com.ixtarex.zmyd.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.bean.StroeTeacherBean;
import com.ixtarex.zmyd.ui.activity.StoreTeacherDeatilsActivity;
import com.ixtarex.zmyd.unit.ImageLoaderUtil;
import com.ixtarex.zmyd.view.CircleImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * 门店老师
 */
public class StoreTeacherAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Created at the declaration rather than in a constructor, so both constructors start with an
	 * empty list.
	 */
	public List<StroeTeacherBean> teachers = new ArrayList<>();
	private String redEnvelope;
	public StoreTeacherAdapter(Context context) {
		this.context = context;
	}

	public StoreTeacherAdapter(Context context,String redEnvelope) {
		this.context = context;
		this.redEnvelope = redEnvelope;
	}
	@Override
	public int getCount() {
		return teachers == null ? 0 : teachers.size();
	}

	/**
	 * Clearing before appending means a null or empty argument leaves no teachers shown.
	 */
	public void replaceTeachers(List<StroeTeacherBean> teachers) {
		this.teachers.clear();
		appendTeachers(teachers);
		this.notifyDataSetChanged();
	}

	public void appendTeachers(List<StroeTeacherBean> teachers) {
		// Nothing is added for null or empty input, but the view is still notified.
		if (teachers != null && teachers.size() > 0) {
			this.teachers.addAll(teachers);
		}
		this.notifyDataSetChanged();
	}

	@Override
	public Object getItem(int position) {
		return teachers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_store_teacher, null);
		}
		TeacherViewHolder holder = getHolder(convertView);
		final StroeTeacherBean teacher = teachers.get(position);
		ImageLoaderUtil.displayImage(teacher.avatar, holder.avatarView);
		// Nickname and name are joined with one space.
		holder.nameView.setText(teacher.user_nickname + " " + teacher.name);
		// The description is parsed as HTML, so its markup renders as styled text instead of
		// showing as tags.
		holder.descView.setText(Html.fromHtml(teacher.short_desc));
		// Set on each bind because rows are recycled, so a tap always opens the teacher the row
		// now shows.
		holder.layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				context.startActivity(new Intent(context, StoreTeacherDeatilsActivity.class).putExtra("id", teacher.id).putExtra("redEnvelope",redEnvelope));
			}
		});
		return convertView;
	}

	private TeacherViewHolder getHolder(View convertView) {
		TeacherViewHolder holder = (TeacherViewHolder) convertView.getTag();
		if (holder == null) {
			holder = new TeacherViewHolder(convertView);
			convertView.setTag(holder);
		}
		return holder;
	}

	private class TeacherViewHolder {
		private LinearLayout layout;
		private CircleImageView avatarView;
		private TextView nameView;
		private TextView descView;

		public TeacherViewHolder(View convertView) {
			layout = (LinearLayout) convertView.findViewById(R.id.layout);
			avatarView = (CircleImageView) convertView.findViewById(R.id.image);
			nameView = (TextView) convertView.findViewById(R.id.name_and_type);
			descView = (TextView) convertView.findViewById(R.id.desc);
		}
	}
}
