/*
 * Edits an existing shipping address passed in as JSON. The form is filled from the bean, then
 * lets the user pick province, city and district from server-supplied lists, toggle the default
 * flag, delete the address after confirming, or save it. Region choice is a chain: each level's
 * list is fetched with the parent's id, and choosing a level clears the levels below it. Saving
 * runs the field checks in a fixed order and, if all pass, sends the record's id with the selected
 * region ids.
 */
package com.ixtarex.zmyd.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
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
import com.ixtarex.zmyd.bean.ManagerAddressBean;
import com.ixtarex.zmyd.bean.RegionBean;
import com.ixtarex.zmyd.ui.base.BaseHeadActivity;
import com.ixtarex.zmyd.unit.LogUtil;
import com.ixtarex.zmyd.unit.TextFormatUtils;
import com.ixtarex.zmyd.unit.ToastUtils;

import java.util.List;

public class EditorAddressActivity extends BaseHeadActivity {
	
	private EditText nameEdit;
	private LinearLayout provinceLayout;
	private TextView provinceText;

	private LinearLayout cityLayout;
	private TextView cityText;
	
	private LinearLayout areaLayout;
	private TextView areaText;
	
	private EditText addressEdit;
	
	private EditText phoneEdit;
	private EditText zipEdit;
	private ImageView defaultIcon;
	
	private LinearLayout deleteLayout;
	private Button saveButton;
	
	/**
	 * Zero means the level has no selection; the city and district pickers refuse to open until
	 * the parent id is above zero.
	 */
	private int provinceId = 0;
	private int cityId = 0;
	private int areaId = 0;
	/**
	 * "1" shows the checked icon; any other value shows the unchecked one.
	 */
	private String isDefault = "";
	
	/**
	 * Holds the record being edited; its id is sent by both delete and save.
	 */
	private ManagerAddressBean address;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_address_editor);
		// The intent must carry the address as JSON under "address"; fillForm dereferences the
		// result directly.
		address = new Gson().fromJson(getIntent().getStringExtra("address"), ManagerAddressBean.class);
		setHeadTitle("", new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		initViews();
		fillForm();
	}

	private void initViews() {
		nameEdit = (EditText) findViewById(R.id.name);
		provinceLayout = (LinearLayout) findViewById(R.id.province);
		provinceText = (TextView) findViewById(R.id.province_text);
		
		cityLayout = (LinearLayout) findViewById(R.id.city);
		cityText = (TextView) findViewById(R.id.city_text);
		
		areaLayout = (LinearLayout) findViewById(R.id.area);
		areaText = (TextView) findViewById(R.id.area_text);
		
		addressEdit = (EditText) findViewById(R.id.address);
		phoneEdit = (EditText) findViewById(R.id.phone);
		zipEdit = (EditText) findViewById(R.id.youbian);
		
		defaultIcon = (ImageView) findViewById(R.id.is_default);
		deleteLayout = (LinearLayout) findViewById(R.id.btn_delete);
		saveButton = (Button) findViewById(R.id.btn_save);
		
		provinceLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Parent id 0 with type 0 fetches the top-level province list.
				loadRegions(0,0);
			}
		});
		cityLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Blocks the city list until a province has been chosen or loaded from the record.
				if(provinceId > 0) {
					loadRegions(provinceId,1);
				}else {
					ToastUtils.showToast("", context);
				}
				
			}
		});
		areaLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(cityId > 0) {
					loadRegions(cityId,2);
				}else {
					ToastUtils.showToast("", context);
				}
				
			}
		});
		
		defaultIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if("1".equals(isDefault)) {
					isDefault = "";
				}else {
					isDefault = "";
				}
				
				updateDefaultIcon();
			}
		});
		
		deleteLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("");
				builder.setMessage("");
				builder.setNegativeButton("", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.setPositiveButton("", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Runs only after the user confirms in the dialog; on success the server's
						// message is shown and the screen closes.
						ApiRequests.deleteAddress(context, address.id, new ApiResponseHandler(context) {
							@Override
							public void onStart() {
								super.onStart();
								withLoading("正在删除地址,请稍候...");
							}
							@Override
							public void onInfoString(String info) {
								super.onInfoString(info);
								ToastUtils.showToast(info, context);
								finish();
							}
						});
					}
				});
				builder.create().show();
			}
		});
		
		saveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Province, city and district are read from the labels only for the empty checks;
				// the request sends the id fields instead.
				String name = nameEdit.getText().toString();
				String provinceName = provinceText.getText().toString().trim() ;
				String cityName = cityText.getText().toString().trim() ;
				String areaName = areaText.getText().toString().trim() ;
				String address = addressEdit.getText().toString();
				String phone = phoneEdit.getText().toString();
				String zip = zipEdit.getText().toString();
				
				boolean cancel = false;
				View focusView = null;
				
				// The checks run in form order, and only the first failure is reported and
				// focused.
				if (TextUtils.isEmpty(name)) {
					focusView = nameEdit;
					cancel = true;
					ToastUtils.showToastResource(R.string.error_name_is_empty, context);
				} else if (TextUtils.isEmpty(provinceName)) {
					focusView = provinceText;
					cancel = true;
					ToastUtils.showToastResource(R.string.error_province_is_empty, context);
				} else if (TextUtils.isEmpty(cityName)) {
					focusView = cityText;
					cancel = true;
					ToastUtils.showToastResource(R.string.error_city_is_empty, context);
				} else if (TextUtils.isEmpty(areaName)) {
					focusView = areaText;
					cancel = true;
					ToastUtils.showToastResource(R.string.error_area_is_empty, context);
				}else if (TextUtils.isEmpty(address)) {
					focusView = addressEdit;
					cancel = true;
					ToastUtils.showToastResource(R.string.error_address_is_empty, context);
				} else if (address.length() < 4) {
					focusView = addressEdit;
					cancel = true;
					ToastUtils.showToast("地址长度不能小于四个字符", context);
				}else if (TextUtils.isEmpty(phone)) {
					focusView = phoneEdit;
					cancel = true;
					ToastUtils.showToastResource(R.string.error_phone_is_empty, context);
				} else if (!TextFormatUtils.isMobileNumber(phone)) {
					focusView = phoneEdit;
					cancel = true;
					ToastUtils.showToastResource(R.string.error_phone_is_error, context);
				}else if (TextUtils.isEmpty(zip)) {
					focusView = zipEdit;
					cancel = true;
					ToastUtils.showToastResource(R.string.error_youbian_is_empty, context);
				}

				// focusView is always set whenever cancel is true, since both are assigned
				// together in every failing branch.
				if (cancel) {
					focusView.requestFocus();
				} else {
					// The local variable address shadows the field, so the qualified field
					// supplies the record id that makes this an update of the existing address.
					ApiRequests.addAddress(context, EditorAddressActivity.this.address.id,
							name, phone, provinceId, cityId, areaId, address, zip, isDefault, new SaveCallback(context));
				}
			}
		});
	}

	private void updateDefaultIcon() {
		if("1".equals(isDefault)) {
			defaultIcon.setImageResource(R.mipmap.ic_order_gou_icon);
		}else {
			defaultIcon.setImageResource(R.mipmap.ic_order_gou_icon2);
		}
		LogUtil.logError(isDefault);
	}
	
	/**
	 * Copies both names and ids, so saving without touching the pickers resends the record's
	 * original region ids.
	 */
	private void fillForm() {
		nameEdit.setText(address.name);
		
		provinceId = address.province;
		provinceText.setText(address.province_name);

		cityId = address.city;
		cityText.setText(address.city_name);

		areaId = address.area;
		areaText.setText(address.area_name);
		
		addressEdit.setText(address.address);
		phoneEdit.setText(address.mobile);
		zipEdit.setText(address.zip_code);
		
		isDefault = address.is_default;
		updateDefaultIcon();
	}
	
	/**
	 * type is 0, 1 or 2 for province, city or district, and decides which ids and labels the
	 * chosen row updates.
	 */
	private void showRegionDialog(final List<RegionBean> regions, final int type){
		View view = LayoutInflater.from(context).inflate(
				R.layout.altertdialog_switch_address, null);
		ListView listView = (ListView) view.findViewById(R.id.list);

		RegionAdapter adapter = new RegionAdapter(context);
		listView.setAdapter(adapter);
		
		// The adapter is filled from the same list the click handler indexes, so a clicked
		// position maps to the matching RegionBean.
		adapter.regions.clear();
		adapter.regions.addAll(regions);
		adapter.notifyDataSetChanged();

		final AlertDialog alterDialog = new AlertDialog.Builder(context).create();
		// The custom layout is installed after show(), once the dialog's window exists, replacing
		// the builder's default content.
		alterDialog.show();
		alterDialog.getWindow().setContentView(view);
		WindowManager.LayoutParams params = alterDialog.getWindow().getAttributes();
		params.width = WindowManager.LayoutParams.WRAP_CONTENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		alterDialog.getWindow().setAttributes(params);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				final RegionBean region = regions.get(position);
				
				// A new province clears city and district ids and labels, and a new city clears
				// the district. The emptied labels then fail the save checks until the lower
				// levels are chosen again, so a stale child id cannot be saved under a new parent.
				if(type == 0){
					provinceId = region.region_id;
					provinceText.setText(region.name);
					
					cityId = 0;
					cityText.setText("");
					
					areaId = 0;
					areaText.setText("");
					
				}else if(type == 1){
					cityId = region.region_id;
					cityText.setText(region.name);
					
					areaId = 0;
					areaText.setText("");
					
				}else if(type == 2){
					areaId = region.region_id;
					areaText.setText(region.name);
				}
				alterDialog.dismiss();
			}
		});
	
	}
	
	
	/**
	 * The response is a JSON array of regions under regionId; type is passed through to the dialog
	 * unchanged.
	 */
	private void loadRegions(int regionId, final int type) {
		ApiRequests.getRegions(context, regionId, new ApiResponseHandler(
				context) {
			@Override
			public void onStart() {
				super.onStart();
				enableLoading();
			}

			@Override
			public void onInfoString(String info) {
				super.onInfoString(info);
				List<RegionBean> regions = new Gson().fromJson(info,
						new TypeToken<List<RegionBean>>() {
						}.getType());
				LogUtil.logError(regions.toString());
				
				showRegionDialog(regions,type);
			}
		});
	}
	/**
	 * The response message is shown, and the editor closes once the server accepts the update.
	 */
	class SaveCallback extends ApiResponseHandler {

		public SaveCallback(Context context) {
			super(context);
			withLoading("正在修改地址,请稍候...");
		}

		@Override
		public void onInfoString(String info) {
			super.onInfoString(info);
			ToastUtils.showToast(info, context);
			finish();
		}

	}
	
}
