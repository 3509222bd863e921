/*
 * Shows the user's delivery addresses in a list and lets them open one for editing or start adding
 * a new one. The list is fetched again on every onResume, so returning from the edit or add
 * screens redisplays whatever the server now holds. AddressListCallback parses the JSON reply into
 * the addresses field and hands it to the adapter. Tapping a row serializes the bean at that
 * position with Gson and passes it to EditorAddressActivity under the "address" extra, so row
 * positions must line up with the addresses list.
 */
package com.ixtarex.zmyd.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.adapter.AddressAdapter;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.bean.ManagerAddressBean;
import com.ixtarex.zmyd.ui.base.BaseHeadActivity;
import com.ixtarex.zmyd.unit.LogUtil;

import java.util.List;

/**
 * 管理收货地址
 * */
public class ManagerAddressActivity extends BaseHeadActivity{

	private ListView listView;
	private Button addButton;
	private AddressAdapter addressAdapter;
	private List<ManagerAddressBean> addresses;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_address_manager);
		setHeadTitle("收货地址管理", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		initViews();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Runs after onCreate and after each return to this screen, replacing the list with a
		// fresh copy from the server.
		ApiRequests.getAddressList(context, new AddressListCallback(context));
	}
	/**
	 * 初始化视图*/
	private void initViews() {
		listView = (ListView) findViewById(R.id.list);
		addressAdapter = new AddressAdapter(context, true);
		listView.setAdapter(addressAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				startActivity(new Intent(context, EditorAddressActivity.class)
						.putExtra("address",new Gson().toJson(addresses.get(position))));
			}
		});
		addButton = (Button) findViewById(R.id.btn_add);
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(context, AddAddressActivity.class));
			}
		});
	}
	class AddressListCallback extends ApiResponseHandler {

		public AddressListCallback(Context context) {
			super(context);
			withLoading("正在加载地址列表,请稍候...");
		}

		@Override
		public void onInfoString(String infoString) {
			super.onInfoString(infoString);
			// The TypeToken keeps the generic element type so Gson builds ManagerAddressBean
			// objects; the field is replaced, not appended to, so item clicks index the latest
			// reply.
			addresses = new Gson().fromJson(infoString,
					new TypeToken<List<ManagerAddressBean>>(){}.getType());
			LogUtil.logError(addresses.toString());
			addressAdapter.setAddresses(addresses);


		}
	}
}
