/*
 * Fragment version of the request tracking. Tracked handles go into a lazily created list, and
 * when the fragment's view is destroyed, each one not yet finished or cancelled is cancelled with
 * interruption.
 */
package com.ixtarex.zmyd.ui.base;

import android.support.v4.app.Fragment;

import com.loopj.android.http.RequestHandle;

import java.util.ArrayList;
import java.util.List;

public class BaseFragment extends Fragment {
	
	public List<RequestHandle> requestHandles;
	
	public void trackRequest(RequestHandle requestHandle) {
		if (requestHandles == null) {
			requestHandles = new ArrayList<RequestHandle>();
		}
		requestHandles.add(requestHandle);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cleanup is tied to onDestroyView rather than onDestroy. The list itself is not cleared,
		// so handles from an earlier view are checked again on later views.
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
	}
}
