/*
 * Shows the customer-service screen. A single request fetches the shop phone number and a list of
 * service entries, which fill a text view and a list adapter. Tapping the phone row places a call
 * once a number has loaded, and the complaints row opens ComplaintsActivity.
 */
package com.ixtarex.zmyd.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.adapter.CustomerServiceAdapter;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.bean.KeFuBean;
import com.ixtarex.zmyd.ui.base.BaseHeadActivity;
import com.ixtarex.zmyd.unit.LogUtil;

public class CustomerServiceCenterActivity extends BaseHeadActivity {

	private LinearLayout phoneLayout;
	private TextView phoneText;
	private LinearLayout complaintsLayout;
	private ListView listView;
	
	private CustomerServiceAdapter adapter;
	
	/**
	 * Stays null until the service response has been parsed; the phone row's click handler checks
	 * for this.
	 */
	private KeFuBean serviceInfo;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_customer_service_center);
		setHeadTitle("", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Views and the adapter must be set up before the request goes out, because the callback
		// writes into phoneText and adapter.
		setupViews();
		initViews();
		
	}

	private void initViews() {
		ApiRequests.getCustomerService(context, new ServiceCallback(context));
	}

	private void setupViews() {
		phoneLayout = (LinearLayout) findViewById(R.id.phone_layout);
		phoneText = (TextView) findViewById(R.id.phone);
		
		phoneLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Does nothing before the response arrives or when the shop number is empty.
				if(serviceInfo != null && !TextUtils.isEmpty(serviceInfo.shop_tel)) {
					startActivity(new Intent(Intent.ACTION_CALL,
							Uri.parse("" + serviceInfo.shop_tel)));
					
				}
			}
		});
		
		complaintsLayout = (LinearLayout) findViewById(R.id.complaints_layout);
		complaintsLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(context,ComplaintsActivity.class));				
			}
		});
		listView = (ListView) findViewById(R.id.list);
		adapter = new CustomerServiceAdapter(context);
		
		listView.setAdapter(adapter);
	}
	
	
	class ServiceCallback extends ApiResponseHandler {

		public ServiceCallback(Context context) {
			super(context);
			// The loading indicator is requested when the callback is built, so it covers the
			// whole request.
			withLoading("");
		}

		@Override
		public void onInfoString(String info) {
			super.onInfoString(info);
			// The response body is a single JSON object holding shop_tel and service_list.
			serviceInfo = new Gson().fromJson(info, KeFuBean.class);
			LogUtil.logError(serviceInfo.toString());
			
			phoneText.setText(serviceInfo.shop_tel);
			adapter.setItems(serviceInfo.service_list);
		}

	}
}
