/*
 * Lists the user's addresses and, when one is tapped, switches the current address on the server
 * and returns that address to the caller. The list is fetched again in every onResume, so edits
 * made in ManagerAddressActivity appear on return. AddressListCallback stores each reply in
 * addresses, and the item click later indexes that list by position.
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
import com.ixtarex.zmyd.bean.ManagerAddressBean;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.ui.base.BaseHeadActivity;
import com.ixtarex.zmyd.unit.LogUtil;

import java.util.List;

/**
 *  切换地址选择界面
 */
public class SwitchAddressActivity extends BaseHeadActivity {
    private ListView addressList;
    private Button managerButton;
    //适配器
    private AddressAdapter addressAdapter;
    //集合
    private List<ManagerAddressBean> addresses;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address_switch);
        // The header title comes from the launching intent's title extra.
        setHeadTitle(getIntent().getStringExtra("title"),new View.OnClickListener() {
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
        // Runs on first show and after each return from another screen, each time with a loading
        // dialog.
        ApiRequests.getAddressList(context,new AddressListCallback(context));
    }

    private void initViews(){
        addressList=(ListView)findViewById(R.id.list);
        addressAdapter =new AddressAdapter(context,false);
        addressList.setAdapter(addressAdapter);
        addressList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // The position indexes the addresses from the last load, which the adapter
                // received in the same order.
                ApiRequests.switchAddress(context,addresses.get(position).id,new ApiResponseHandler(context){
                    @Override
                    public void onStart() {
                        super.onStart();
                        withLoading("请稍候...");
                    }

                    @Override
                    public void onInfoString(String info) {
                        super.onInfoString(info);
                        // The result code is 1011, not RESULT_OK. The chosen address is sent as a
                        // Gson JSON string under the address extra, so the caller has to parse it
                        // back.
                        setResult(1011,new Intent().putExtra("address",new Gson().toJson(addresses.get(position))));
                        finish();
                    }
                });
            }
        });
        managerButton=(Button)findViewById(R.id.btn_manager);
        managerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //地址管理的地方……
                startActivity(new Intent(context,ManagerAddressActivity.class));
            }
        });
    }

    class AddressListCallback extends ApiResponseHandler{

        public AddressListCallback(Context context) {
            super(context);
            withLoading("正在加载地址列表,请稍候...");
        }

        @Override
        public void onInfoString(String info) {
            super.onInfoString(info);
            // Each load replaces the whole list.
            addresses=new Gson().fromJson(info,new TypeToken<List<ManagerAddressBean>>(){}.getType());
            LogUtil.logError(addresses.toString());
            addressAdapter.setAddresses(addresses);
        }

    }
}
