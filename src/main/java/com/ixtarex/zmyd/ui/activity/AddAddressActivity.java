/*
 * Lets the user enter a new delivery address and submit it. Province, city and area are chosen in
 * cascading steps: a click on a level calls loadRegions, RegionListCallback parses the server's
 * region list, and showRegionDialog lists the regions, stores the chosen id and name and clears
 * the lower levels. The ids live in provinceId, cityId and areaId, where 0 means not chosen and
 * blocks the next level's picker. The save button checks the fields in a fixed order and, when all
 * pass, sends them with the ids through ApiRequests.addAddress; AddAddressCallback then shows the
 * reply text and closes the screen.
 */
package com.ixtarex.zmyd.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.adapter.RegionAdapter;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.bean.RegionBean;
import com.ixtarex.zmyd.ui.base.BaseHeadActivity;
import com.ixtarex.zmyd.unit.LogUtil;
import com.ixtarex.zmyd.unit.TextFormatUtils;
import com.ixtarex.zmyd.unit.ToastUtils;

import java.util.List;

/**
 * Relies on BaseHeadActivity for the header title, the back handler and the context field used by
 * toasts and requests.
 */
public class AddAddressActivity extends BaseHeadActivity {

    private EditText nameInput;     //收货人姓名输入框
    private LinearLayout provinceLayout;
    private TextView provinceText;
    private LinearLayout cityLayout;
    private TextView cityText;
    private LinearLayout areaLayout;
    private TextView areaText;
    private EditText addressInput;
    private EditText phoneInput;
    private EditText postcodeInput;
    private ImageView defaultCheck;
    private LinearLayout deleteLayout;
    private Button saveButton;

    /**
     * Region ids taken from RegionBean.region_id; 0 means nothing is chosen at that level, and
     * picking a higher level resets the lower ones to 0.
     */
    private int provinceId = 0;
    private int cityId = 0;
    private int areaId = 0;

    /**
     * Flag sent with the add request; only the value "1" shows the checked icon.
     */
    private String isDefault = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address_editor);
        setHeadTitle("", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            finish();
            }
        });

        initViews();
    }

    private void initViews(){
        nameInput = (EditText)findViewById(R.id.name);
        provinceLayout = (LinearLayout)findViewById(R.id.province);
        provinceText = (TextView)findViewById(R.id.province_text);
        cityLayout = (LinearLayout)findViewById(R.id.city);
        cityText = (TextView)findViewById(R.id.city_text);
        areaLayout = (LinearLayout)findViewById(R.id.area);
        areaText = (TextView)findViewById(R.id.area_text);
        addressInput = (EditText)findViewById(R.id.address);
        phoneInput = (EditText)findViewById(R.id.phone);
        postcodeInput = (EditText)findViewById(R.id.youbian);
        defaultCheck = (ImageView)findViewById(R.id.is_default);
        deleteLayout = (LinearLayout)findViewById(R.id.btn_delete);
        // The delete control stays hidden; this screen only calls addAddress.
        deleteLayout.setVisibility(View.GONE);
        saveButton = (Button)findViewById(R.id.btn_save);
        saveButton.setText("");

        provinceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            // Parent id 0 with level 0 fetches the list shown in the province picker.
            loadRegions(0, 0);
            }
        });
        cityLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The city list needs a chosen province id; without one a toast is shown and no
                // request is made.
                if (provinceId > 0){
                    loadRegions(provinceId, 1);
                }else{
                    ToastUtils.showToast("", context);
                }
            }
        });

        areaLayout.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                // Same rule one level down: areas load only under a chosen city.
                if (cityId > 0){
                    loadRegions(cityId, 2);
                }else{
                    ToastUtils.showToast("", context);
                }

            }
        });

        //设置为默认收货地址
        defaultCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ("1".equals(isDefault)){
                    isDefault = "";
                }else{
                    isDefault = "";
                }
                refreshDefaultCheck();
            }
        });

        //校验输入后提交新地址
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean cancel = false;
                View focusView = null;

                // Only the three region labels are trimmed; name, address, phone and postcode are
                // read as typed, so spaces count toward the four-character address minimum.
                String name = nameInput.getText().toString();
                String province = provinceText.getText().toString().trim();
                String city = cityText.getText().toString().trim();
                String area = areaText.getText().toString().trim();
                String address = addressInput.getText().toString();
                String phone = phoneInput.getText().toString();
                String youbian = postcodeInput.getText().toString();

                // Checks run in this order and stop at the first failure, which shows a toast and
                // marks that field for focus; an empty name together with an empty phone reports
                // only the name.
                if (TextUtils.isEmpty(name)){
                    focusView = nameInput;
                    cancel = true;
                    ToastUtils.showToastResource(R.string.error_name_is_empty, context);
                }else if (TextUtils.isEmpty(province)){
                    focusView = provinceText;
                    cancel = true;
                    ToastUtils.showToastResource(R.string.error_province_is_empty, context);
                }else if (TextUtils.isEmpty(city)){
                    focusView = cityText;
                    cancel = true;
                    ToastUtils.showToastResource(R.string.error_city_is_empty, context);
                }else if (TextUtils.isEmpty(area)){
                    focusView = areaText;
                    cancel = true;
                    ToastUtils.showToastResource(R.string.error_area_is_empty, context);
                }else if (TextUtils.isEmpty(address)){
                    focusView = addressInput;
                    cancel = true;
                    ToastUtils.showToastResource(R.string.error_address_is_empty, context);
                }else if (address.length() < 4){
                    focusView = addressInput;
                    cancel = true;
                    ToastUtils.showToast("地址长度不能小于四个字符", context);
                }else if (TextUtils.isEmpty(phone)){
                    focusView = phoneInput;
                    cancel = true;
                    ToastUtils.showToastResource(R.string.error_phone_is_empty, context);
                }else if (!TextFormatUtils.isMobileNumber(phone)){
                    focusView = phoneInput;
                    cancel = true;
                    ToastUtils.showToastResource(R.string.error_phone_is_error, context);
                }else if (TextUtils.isEmpty(youbian)){
                    focusView = postcodeInput;
                    cancel = true;
                    ToastUtils.showToastResource(R.string.error_youbian_is_empty, context);
                }else if (!TextFormatUtils.isPostalCode(youbian)){
                    focusView = postcodeInput;
                    cancel = true;
                    ToastUtils.showToastResource(R.string.error_youbian_is_error, context);
                }


                // focusView is always set when cancel is true, because every failing branch
                // assigns both.
                if (cancel){
                    focusView.requestFocus();
                }else{
                    // Sends the stored region ids rather than the shown names; the labels were
                    // only checked to be non-empty.
                    ApiRequests.addAddress(AddAddressActivity.this.context, -1, name, phone, provinceId, cityId, areaId, address, youbian, isDefault, new AddAddressCallback(context));
                }
            }
        });
    }

    /**
     * Any value other than "1" shows the unchecked icon.
     */
    private void refreshDefaultCheck(){
        if ("1".equals(isDefault)){
            defaultCheck.setImageResource(R.mipmap.ic_order_gou_icon);
        }else{
            defaultCheck.setImageResource(R.mipmap.ic_order_gou_icon2);
        }
        LogUtil.logError(isDefault);
    }

    /**
     * level tells the click handler which field pair to fill: 0 province, 1 city, 2 area.
     */
    private void showRegionDialog(final List<RegionBean> regions, final int level){
        View dialogView = LayoutInflater.from(context).inflate(R.layout.altertdialog_switch_address, null);

        ListView listView = (ListView)dialogView.findViewById(R.id.list);
        RegionAdapter adapter = new RegionAdapter(context);
        listView.setAdapter(adapter);
        // The adapter's regions list is refilled in place, then the list is told to redraw.
        adapter.regions.clear();
        adapter.regions.addAll(regions);
        adapter.notifyDataSetChanged();

        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        // The custom view is set after show() because the dialog installs its own content when
        // first shown, which would replace a view set earlier.
        dialog.show();
        dialog.getWindow().setContentView(dialogView);

        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        // Both dimensions are set to wrap content once the view is in place, so the dialog is
        // sized to the list.
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(params);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Picking a province clears city and area, and picking a city clears area, so no
                // lower choice is left under a new parent; after a province change, the area
                // picker shows a toast until a city is chosen again.
                if (level == 0){
                    provinceId = regions.get(position).region_id;
                    provinceText.setText(regions.get(position).name);
                    cityId = 0;
                    cityText.setText("");
                    areaId = 0;
                    areaText.setText("");
                }else if (level == 1){
                    cityId = regions.get(position).region_id;
                    cityText.setText(regions.get(position).name);
                    areaId = 0;
                    areaText.setText("");
                }else if (level == 2){
                    areaId = regions.get(position).region_id;
                    areaText.setText(regions.get(position).name);
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * Each call makes a network request; the dialog appears only when RegionListCallback gets the
     * reply.
     */
    private void loadRegions(int parentRegionId, int level){
        ApiRequests.getRegions(context, parentRegionId, new RegionListCallback(context, level));
    }

    /**
     * Keeps the requested level so that the reply opens the dialog for the right field.
     */
    class RegionListCallback extends ApiResponseHandler {
        private int regionLevel;
        public RegionListCallback(Context context, int level){
            super(context);
            this.enableLoading();
            this.regionLevel = level;
        }

        @Override
        public void onInfoString(String infoString) {
            super.onInfoString(infoString);
            Gson gson = new Gson();
            // The TypeToken subclass carries the generic List<RegionBean> type, which a plain
            // class literal would lose to erasure.
            List<RegionBean> regions = gson.fromJson(infoString, new TypeToken<List<RegionBean>>(){}.getType());
            LogUtil.logError(regions.toString());
            showRegionDialog(regions, this.regionLevel);
        }
    }

    class AddAddressCallback extends ApiResponseHandler {
        public AddAddressCallback(Context context) {
            super(context);
            // Shows this loading message while the add request runs.
            this.withLoading("正在添加地址,请稍候...");
        }

        @Override
        public void onInfoString(String infoString) {
            super.onInfoString(infoString);
            // Shows the server's info text as a toast and then closes the screen.
            ToastUtils.showToast(infoString, AddAddressActivity.this.context);
            AddAddressActivity.this.finish();
        }
    }
}
