/*
 * Base activity that registers itself with ActivityStack when created and unregisters when
 * destroyed. It also keeps async HTTP request handles, so that any still running when the activity
 * is destroyed get cancelled.
 */
package com.ixtarex.zmyd.ui.base;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.ixtarex.zmyd.unit.ActivityStack;
import com.loopj.android.http.RequestHandle;

import java.util.ArrayList;
import java.util.List;

public class BaseActivity extends FragmentActivity {
	
	public Context context;
	
	public List<RequestHandle> requestHandles;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// context aliases this activity, so inner classes and subclasses can pass it wherever a
		// Context is needed.
		context = this;
		ActivityStack.addActivity(this);
		super.onCreate(savedInstanceState);
		
	}
	
	/**
	 * The list is created on first use and stays null if no request is ever tracked; handles are
	 * only read again in onDestroy.
	 */
	public void trackRequest(RequestHandle requestHandle) {
		if (requestHandles == null) {
			requestHandles = new ArrayList<RequestHandle>();
		}
		requestHandles.add(requestHandle);
	}
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only handles that are neither finished nor cancelled get cancel(true), which may
		// interrupt a request in progress.
		if (requestHandles != null && requestHandles.size()>0) {
			for (int i = 0; i < requestHandles.size(); i++) {
				RequestHandle requestHandle = requestHandles.get(i);
				boolean flag = false;
				if (requestHandle.isFinished()) {
					flag = true;
				}
				
				if (requestHandle.isCancelled()) {
					flag = true;
				}
				
				if (!flag) {
					requestHandle.cancel(true);
				}
			}
		}
		
		ActivityStack.removeActivity(this);
	}

}
