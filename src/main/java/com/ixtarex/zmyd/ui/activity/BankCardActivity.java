/*
 * Lists the user's bank cards, and the header button opens AddBankCardActivity. The list is
 * fetched again in every onResume, so a card added on that screen shows on return. Each response
 * replaces the adapter's items.
 */
package com.ixtarex.zmyd.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.google.gson.Gson;
import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.adapter.BankCardAdapter;
import com.ixtarex.zmyd.bean.BankCardBean;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.ui.base.BaseHeadActivity;
import com.ixtarex.zmyd.unit.LogUtil;

/**
 * 我的银行卡
 */
public class BankCardActivity extends BaseHeadActivity {
    /**
     * Set to the most recently created instance in onCreate so other code can reach this activity;
     * nothing here ever clears it.
     */
    public static BankCardActivity instance = null;
    private ListView listView;
    private BankCardAdapter adapter;
    private BankCardBean bankCardInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bankcard);

        instance = this;

        setHeadTitle("我的银行卡", new View.OnClickListener() {
            public void onClick(final View v) {
                BankCardActivity.this.finish();
            }
        });
        setRightImageButton(R.mipmap.ic_add_bankcard_icon, new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(context, AddBankCardActivity.class));
            }
        });

        setupViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs after onCreate, so this covers the first load as well; each call
        // shows a loading dialog.
        initViews();
    }

    private void initViews() {
        ApiRequests.getBankCardList(context, new BankCardListCallback(context));
    }

    private void setupViews() {
        listView = (ListView) findViewById(R.id.list);
        adapter = new BankCardAdapter(context);
        listView.setAdapter(adapter);
    }

    private class BankCardListCallback extends ApiResponseHandler{
        public BankCardListCallback(Context context) {
            super(context);
            withLoading("请稍候...");
        }

        @Override
        public void onInfoString(String info) {
            super.onInfoString(info);
            bankCardInfo = new Gson().fromJson(info, BankCardBean.class);
            LogUtil.logError(bankCardInfo.toString());
            // The info list from the response replaces, rather than extends, the cards shown.
            adapter.setItems(bankCardInfo.info);
        }
    }
}
