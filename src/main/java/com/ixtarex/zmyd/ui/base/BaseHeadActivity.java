/*
 * Activity base that places every subclass layout inside a shared base_head frame. onCreate
 * installs the frame, and the overridden setContentView variants put subclass content into its
 * contentArea instead of replacing the window content. Helpers show header parts, hide the header,
 * and cross-fade a loading overlay into the content. A message-count badge is held in a static
 * field. On each resume while SessionCache reports a login, the session is checked with the
 * server; an info string from that check clears the session and opens LoginActivity.
 */
package com.ixtarex.zmyd.ui.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.session.SessionCache;
import com.ixtarex.zmyd.ui.activity.LoginActivity;
import com.ixtarex.zmyd.unit.ViewFadeUtil;

public class BaseHeadActivity extends BaseActivity {
	private RelativeLayout contentArea;
	public ImageView headRightImageButton;
	/**
	 * Static, so the static badge setters can reach it without an instance; it points at the view
	 * from whichever BaseHeadActivity ran initViews most recently.
	 */
	public static TextView messageNumText;
	public Button headRightButton;
	public TextView headTitleView;
	private RelativeLayout loadingLayout;
	private LinearLayout headArea;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// super.setContentView is needed because this class's own overrides add into contentArea,
		// which is only found after base_head is inflated and initViews runs. Subclasses must
		// therefore call super.onCreate before their own setContentView.
		super.setContentView(R.layout.base_head);
		initViews();
	}



	@Override
	public void setContentView(int layoutResID) {
		// Inflating with contentArea as parent but without attaching gives the root RelativeLayout
		// params built from its XML attributes; the actual add happens in the two-argument
		// overload.
		View content = getLayoutInflater().inflate(
				layoutResID, contentArea, false);

		setContentView(content);
	}

	@Override
	public void setContentView(View view) {
		ViewGroup.LayoutParams params = view.getLayoutParams();

		setContentView(view, params);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {

		// Content accumulates: each call adds another child to contentArea rather than replacing
		// an earlier one.
		contentArea.addView(view, params);

	}

	public void hideHeadArea() {
		headArea.setVisibility(View.GONE);
	}

	public void showLoading() {
		loadingLayout.setVisibility(View.VISIBLE);

	}

	/**
	 * Fades the loading overlay out and the content area in over the platform's short animation
	 * duration.
	 */
	public void hideLoadingAnimated() {
		ViewFadeUtil.crossFadeViews(loadingLayout, contentArea,
				getResources().getInteger(
						android.R.integer.config_shortAnimTime));
	}

	public void setHeadTitle(String headTitle, View.OnClickListener headTitleListener) {
		headTitleView.setText(headTitle);
		headTitleView.setOnClickListener(headTitleListener);
		headTitleView.setVisibility(View.VISIBLE);
	}

	public void setRightImageButton(int headRightID,
			View.OnClickListener rightButtonListener) {
		headRightImageButton.setImageResource(headRightID);
		headRightImageButton.setOnClickListener(rightButtonListener);
		headRightImageButton.setVisibility(View.VISIBLE);
	}

	public void setRightButton(String buttonTitle,
			View.OnClickListener headRightButtonListener) {
		headRightButton.setText(buttonTitle);
		headRightButton.setOnClickListener(headRightButtonListener);
		headRightButton.setVisibility(View.VISIBLE);
	}

	private void initViews() {
		this.contentArea = (RelativeLayout) findViewById(R.id.contentArea);
		this.headRightImageButton = (ImageView) findViewById(R.id.headRightImageButton);
		messageNumText = (TextView) findViewById(R.id.message_num);
		
		headRightButton = (Button) findViewById(R.id.headRightButton);
		headTitleView = (TextView) findViewById(R.id.headTitle);
		loadingLayout = (RelativeLayout) findViewById(R.id.loading);
		headArea = (LinearLayout) findViewById(R.id.headArea);
	}

	public void setRightButtonText(String text) {
		headRightButton.setText(text);
	}

	public void setRightButtonTextColor(int color) {
		headRightButton.setTextColor(color);
	}

	/**
	 * Both static methods act on the last-assigned messageNumText, so some BaseHeadActivity must
	 * have been created first.
	 */
	public static void setMessageNumText(String number) {
		messageNumText.setText(number);
	}

	public static void setMessageNumVisible(boolean flag) {
		if (flag == true) {
			messageNumText.setVisibility(View.VISIBLE);
		} else {
			messageNumText.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so returning to any header activity triggers a fresh session check
		// while logged in.
		if (SessionCache.isLoggedIn() == true) {
			ApiRequests.checkSession(this.context,
					new SessionCheckCallback(this.context));

		}
	}

	private class SessionCheckCallback extends ApiResponseHandler {



		public SessionCheckCallback(Context ctx) {
			super(ctx);
		}

		@Override
		public void onInfoString(String error) {
			super.onInfoString(error);
			// The cached session is cleared before LoginActivity is started with this activity's
			// context.
			SessionCache.logout(BaseHeadActivity.this.context);

			Intent intent = new Intent(BaseHeadActivity.this.context,
					LoginActivity.class);

			startActivity(intent);

		}
	}
	
	
}
