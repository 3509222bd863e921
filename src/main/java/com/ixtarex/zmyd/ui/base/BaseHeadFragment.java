/*
 * Fragment base that inflates the shared base_head frame as its root view. It offers helpers for
 * the header title, the right image button, hiding the header, and a loading overlay that
 * cross-fades into the content area. Subclasses place their own views into contentArea through
 * addContentView, which returns the root so it can be handed back from onCreateView.
 */
package com.ixtarex.zmyd.ui.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.unit.ViewFadeUtil;

public class BaseHeadFragment extends BaseFragment {

	private RelativeLayout contentArea;
	private ImageView headRightImageButton;
	private TextView headTitleView;
	/**
	 * Root of the inflated frame; the private view fields all point into it.
	 */
	public View rootView;
	private RelativeLayout loadingLayout;
	private LinearLayout headArea;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Inflated against container without attaching, as a fragment's view must be; the fragment
		// manager adds it later.
		rootView = inflater.inflate(R.layout.base_head, container,false);
		
		initViews(rootView);
		return rootView;
	}

	/**
	 * Only usable after onCreateView has run, since contentArea is assigned in initViews.
	 */
	public View addContentView(View content) {
		this.contentArea.addView(content);
		return rootView;
	}
	public void hideHeadArea() {
		this.headArea.setVisibility(View.GONE);
	}
	
	public void showLoading() {
		this.loadingLayout.setVisibility(View.VISIBLE);

	}

	public void hideLoadingAnimated() {
		ViewFadeUtil.crossFadeViews(this.loadingLayout, this.contentArea,
				getResources().getInteger(
						android.R.integer.config_shortAnimTime));
	}

	public void setHeadTitle(String headTitle, View.OnClickListener headTitleListener) {
		this.headTitleView.setText(headTitle);
		this.headTitleView.setOnClickListener(headTitleListener);
		
		this.headTitleView.setVisibility(View.VISIBLE);
	}
	
	public void setRightImageButton(int headRightID,View.OnClickListener rightButtonListener){
		this.headRightImageButton.setImageResource(headRightID);
		this.headRightImageButton.setOnClickListener(rightButtonListener);
		this.headRightImageButton.setVisibility(View.VISIBLE);
	}

	private void initViews(View parentView) {

		 this.contentArea = (RelativeLayout) parentView.findViewById(R.id.contentArea);
		 this.headTitleView = (TextView) parentView.findViewById(R.id.headTitle);
		 this.headRightImageButton =
		 (ImageView)parentView.findViewById(R.id.headRightImageButton);
		 this.loadingLayout =
		 (RelativeLayout)parentView.findViewById(R.id.loading);
		 this.headArea = (LinearLayout)parentView.findViewById(R.id.headArea);

	}

}
