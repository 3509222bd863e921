/*
 * Fetches a shareable image and link from the server, shows the image, and lets the user share
 * both. onCreate wires the header and the share button, then sends the request; the callback
 * parses the reply into vipInfo and loads its image into codeView. The share handler reads the
 * same vipInfo, so sharing only does something once that reply has been parsed.
 */
package com.ixtarex.zmyd.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.google.gson.Gson;
import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.bean.AddVipBean;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.session.ShareDialog;
import com.ixtarex.zmyd.ui.base.BaseHeadActivity;
import com.ixtarex.zmyd.unit.ImageLoaderUtil;
import com.ixtarex.zmyd.view.ScaleImageView;

/**
 * 美丽共享
 */
public class AddVipActivity extends BaseHeadActivity {
	private ScaleImageView codeView;
	private AddVipBean vipInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_vip);
		setHeadTitle("美丽共享", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		setRightImageButton(R.mipmap.ic_share, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// 数据尚未加载完成时无可分享内容
				if (vipInfo == null) {
					return;
				}
				// ShareDialog takes its context through a static field, so the field is set right
				// before each show call.
				ShareDialog.context=context;
				ShareDialog.showShareDialog(vipInfo.img,
						vipInfo.link, "再美一点分享", "扫描二维码即可把美丽分享出去");
			}
		});
		codeView = (ScaleImageView) findViewById(R.id.code);
		ApiRequests.getAddVipInfo(context, new AddVipInfoCallback(context));
	}

	class AddVipInfoCallback extends ApiResponseHandler {
		public AddVipInfoCallback(Context context) {
			super(context);
			withLoading("请稍等...");
		}
		@Override
		public void onInfoString(String infoString) {
			super.onInfoString(infoString);
			// vipInfo is filled here, and only from here, which is what the share button's null
			// check waits for.
			vipInfo = new Gson().fromJson(infoString, AddVipBean.class);
			ImageLoaderUtil.displayImage(vipInfo.img, codeView);
		}
		
	}

}
