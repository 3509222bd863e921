/*
 * Backs a list of saved addresses. The list starts empty; setAddresses replaces its contents,
 * appendAddresses adds to them, and both make the view redraw. getView inflates a row only when no
 * recycled view is passed in and reuses the holder kept in the row's tag. It fills in the name and
 * phone, shows the default marker only when is_default is "1", writes the joined address line, and
 * shows or hides the arrow according to the flag given at construction.
 */
package com.ixtarex.zmyd.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.bean.ManagerAddressBean;

import java.util.ArrayList;
import java.util.List;

public class AddressAdapter extends BaseAdapter {

    /**
     * Fixed at construction and applied to every row alike.
     */
    private boolean showNextArrow;
    private Context context;
    private List<ManagerAddressBean> addresses;

    public AddressAdapter(Context context, boolean showNextArrow) {
        this.context = context;
        addresses = new ArrayList<>();
        this.showNextArrow = showNextArrow;
    }

    @Override
    public int getCount() {
        return addresses == null ? 0 : addresses.size();
    }

    public void setAddresses(List<ManagerAddressBean> list) {
        addresses.clear();
        // appendAddresses ignores a null or empty list, so passing either just clears the rows; it
        // also notifies, so the view is told twice.
        appendAddresses(list);
        notifyDataSetChanged();
    }

    public void appendAddresses(List<ManagerAddressBean> list) {
        if (null != list && list.size() > 0) {
            addresses.addAll(list);
        }
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        return addresses.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_address_manager, null);
        }
        ViewHolder holder = getHolder(convertView);
        ManagerAddressBean manager = addresses.get(position);
        holder.nameText.setText(manager.name);
        holder.phoneText.setText(manager.mobile);
        // Calling equals on the literal means a null is_default only hides the marker and does not
        // throw.
        if ("1".equals(manager.is_default)) {
            holder.defaultText.setVisibility(View.VISIBLE);
        } else {
            holder.defaultText.setVisibility(View.GONE);
        }
        // Parts are joined by single spaces, with the zip code in brackets. For example, province
        // A, city B, area C, street D and zip 100000 give "A B C D [100000]". A null field prints
        // as "null".
        holder.addressText.setText(manager.province_name + " " + manager.city_name + " " + manager.area_name + " " + manager.address + " [" + manager.zip_code + "]");
        if (showNextArrow) {
            holder.nextImage.setVisibility(View.VISIBLE);
        } else {
            holder.nextImage.setVisibility(View.GONE);
        }

        return convertView;
    }

    private ViewHolder getHolder(View convertView) {
        // A recycled row already carries its holder in the tag. A freshly inflated row has none,
        // so one is built once and stored, which saves repeating the findViewById lookups on later
        // binds.
        ViewHolder holder = (ViewHolder) convertView.getTag();
        if (null == holder) {
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }
        return holder;
    }

    private class ViewHolder {
        private TextView nameText;
        private TextView phoneText;
        private TextView defaultText;
        private TextView addressText;
        private ImageView nextImage;

        public ViewHolder(View view) {
            nameText = (TextView) view.findViewById(R.id.name);
            phoneText = (TextView) view.findViewById(R.id.phone);
            defaultText = (TextView) view.findViewById(R.id.is_default);
            addressText = (TextView) view.findViewById(R.id.address);
            nextImage = (ImageView) view.findViewById(R.id.next);
        }
    }
}
