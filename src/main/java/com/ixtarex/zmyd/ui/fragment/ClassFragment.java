/*
 * Drives the category screen. On creation it binds the category views, requests the goods and
 * service category lists and the search-type names, and wires a search bar whose drop-down picks a
 * search type. Each category response first runs updateStoreVisibility, which uses the session to
 * choose the store panel (logged-in members whose member_type is not 0) or the full category panel
 * (guests, or member_type 0). The response then fills either the store adapters or the title rows
 * of that panel. The static needRefresh flag makes the next onResume recompute the grid mode and
 * reload both lists, and the static selectedSearchType is what doSearch sends.
 */
package com.ixtarex.zmyd.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.adapter.ClassTypeAdapter;
import com.ixtarex.zmyd.adapter.SearchTypeAdapter;
import com.ixtarex.zmyd.adapter.TypeGridAdapter;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.bean.AllTypeBean;
import com.ixtarex.zmyd.session.SessionCache;
import com.ixtarex.zmyd.ui.activity.GoodsListViewActivity;
import com.ixtarex.zmyd.ui.activity.SearchResultActivity;
import com.ixtarex.zmyd.ui.activity.ServicesListViewActivity;
import com.ixtarex.zmyd.ui.base.BaseHeadFragment;
import com.ixtarex.zmyd.unit.LogUtil;
import com.ixtarex.zmyd.unit.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class ClassFragment extends BaseHeadFragment implements OnClickListener{

	private View rootView;
	/**
	 * Assigned in onCreateView to the fragment whose view was created most recently.
	 */
	public static ClassFragment instance=null;
	private TextView spinnerText;
	private ImageView spinnerImage;
	private EditText keywordInput;
	private ImageView searchButton;
	private LinearLayout spinnerLayout;
	private PopupWindow searchTypePopup;
	private ListView searchTypeList;
	private SearchTypeAdapter searchTypeAdapter;
	/**
	 * Search type names parsed by TypeNameCallback; the popup adapter and its item click handler
	 * both index into this list.
	 */
	private ArrayList<String> searchTypes;
	/**
	 * Current search type: set to the first name when the names load and to the picked entry in
	 * the popup, then passed as the searchType extra by doSearch.
	 */
	public static String selectedSearchType;
	
	private LinearLayout storeClassLayout;
	private LinearLayout goodsClassLayout;
	private TextView goodsClassMore;
	private ListView goodsClassList;
	private LinearLayout servicesClassLayout;
	private TextView servicesClassMore;
	private ListView servicesClassList;
	private ClassTypeAdapter goodsClassAdapter;
	private ClassTypeAdapter servicesClassAdapter;
	
	/**
	 * Category trees from the two category requests, replaced on every loadTypes response; each
	 * entry's child list feeds layoutAdapter when its title is selected.
	 */
	private List<AllTypeBean> goodsTypes;
	private List<AllTypeBean> serviceTypes;
	
	private LinearLayout allTypeLayout;
	private LinearLayout goodTypeLayout;
	private LinearLayout goodTypesContainer;
	private LinearLayout serviceTypeLayout;
	private LinearLayout serviceTypesContainer;
	private LinearLayout teacherTypesContainer;
	private LinearLayout storeTypesContainer;
	
	private ListView layoutList;
	private TypeGridAdapter layoutAdapter;
	
	/**
	 * Read and cleared in onResume; when true the grid mode is recomputed and both category lists
	 * are requested again.
	 */
	public static boolean needRefresh = false;

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView=inflater.inflate(R.layout.fragment_main_class, null);
		instance=this;
		
		//***分类标题***//
			storeClassLayout=(LinearLayout) rootView.findViewById(R.id.store_class);
			goodsClassLayout=(LinearLayout) rootView.findViewById(R.id.goods_class);
			goodsClassMore=(TextView) rootView.findViewById(R.id.goods_class_more);
			goodsClassMore.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the full goods list with type_id 0, sending the session user's
					// member_type as store_id.
					startActivity(new Intent(getActivity(), GoodsListViewActivity.class).putExtra("type_id", 0).putExtra("store_id", SessionCache.getUserInfo().member_type));
				}
			});
			goodsClassList=(ListView) rootView.findViewById(R.id.goods_class_list);
			servicesClassLayout=(LinearLayout) rootView.findViewById(R.id.services_class);
			servicesClassMore=(TextView) rootView.findViewById(R.id.services_class_more);
			servicesClassMore.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(getActivity(), ServicesListViewActivity.class).putExtra("type_id", 0).putExtra("store_id", SessionCache.getUserInfo().member_type));
				}
			});
			servicesClassList=(ListView) rootView.findViewById(R.id.services_class_list);
			
			// The two adapters differ only by the int passed: 0 for the goods list and 1 for the
			// services list of the store panel.
			goodsClassAdapter=new ClassTypeAdapter(getActivity(), 0);
			goodsClassList.setAdapter(goodsClassAdapter);
			servicesClassAdapter=new ClassTypeAdapter(getActivity(), 1);
			servicesClassList.setAdapter(servicesClassAdapter);
			
		//***完整分类***//
			allTypeLayout=(LinearLayout) rootView.findViewById(R.id.all_type_layout);
			
			goodTypeLayout=(LinearLayout) rootView.findViewById(R.id.good_type_layout);
			goodTypesContainer=(LinearLayout) rootView.findViewById(R.id.good_types);
			
			serviceTypeLayout=(LinearLayout) rootView.findViewById(R.id.service_type_layout);
			serviceTypesContainer=(LinearLayout) rootView.findViewById(R.id.service_types);
			
			//老师
			teacherTypesContainer=(LinearLayout) rootView.findViewById(R.id.teacher_types);
			
			storeTypesContainer=(LinearLayout) rootView.findViewById(R.id.store_types);
			
			layoutList=(ListView) rootView.findViewById(R.id.layout_list);
			// Shows the children of the selected top-level title; setType receives 1 from goods
			// titles and 2 from service titles.
			layoutAdapter=new TypeGridAdapter(getActivity());
			layoutList.setAdapter(layoutAdapter);
			
		//***加载数据***//
			loadTypes();
			
			loadTypeNames();
			
			// spinnerText is bound only here, and TypeNameCallback writes into it when the names
			// arrive.
			bindSpinner();
		
		return rootView;
	}
	
	private void loadTypeNames(){
		// The response fills searchTypes and preselects its first name.
		ApiRequests.getSearchTypes(getActivity(), 0, new TypeNameCallback(getActivity()));
	}

	
	@Override
	public void onResume() {
		super.onResume();
		
		//***改变分类类型***//
		if(needRefresh){
			
			// Logged-in members with member_type 0 get mode 1 if goods is enabled, with or without
			// service, and mode 2 if only service is. Other member types keep the current mode,
			// and guests get 1.
			if(SessionCache.isLoggedIn()){
				if(SessionCache.getUserInfo().member_type==0){
					if(SessionCache.getUserInfo().item.service&&SessionCache.getUserInfo().item.goods){
						layoutAdapter.setType(1);
					}else if(SessionCache.getUserInfo().item.goods){
						layoutAdapter.setType(1);
					}else if(SessionCache.getUserInfo().item.service){
						layoutAdapter.setType(2);
					}
				}
			}else{
				layoutAdapter.setType(1);
			}
			
			loadTypes();
			// Cleared as soon as the reload is requested, not when it completes, so a failed
			// reload is not repeated on the next resume.
			needRefresh=false;
		}
	}
	
	private void loadTypes(){
		
		// Guests and sessions without user info request with type 0; otherwise the member_type is
		// sent.
		int type=0;
		
		if(SessionCache.isLoggedIn()){
			if(SessionCache.getUserInfo()!=null){
				type=SessionCache.getUserInfo().member_type;
			}
		}
		
		ApiRequests.getGoodsTypes(getActivity(), type, new ApiResponseHandler(getActivity()){
			@Override
			public void onInfoString(String response) {
				super.onInfoString(response);
				goodsTypes=new Gson().fromJson(response, new TypeToken<List<AllTypeBean>>() {}.getType());
				LogUtil.logError(goodsTypes.toString());
				
				// Visibility is recomputed before the next line reads it, because this response
				// may arrive before the service one.
				updateStoreVisibility();
				
				if(storeClassLayout.getVisibility()==View.VISIBLE){//***该用户为店铺***//
					if(SessionCache.isLoggedIn()){
						if(SessionCache.getUserInfo().item.goods&&SessionCache.getUserInfo().item.service){
							// With both goods and service enabled, a list longer than 4 is cut to
							// a multiple of 4. For example, 10 entries keep 10 - 10%4 = 8 and 7
							// keep 4, while lists of 4 or fewer are kept whole.
							if(goodsTypes.size()>4){//***只保留4的倍数个分类***//
								goodsClassAdapter.setItems(goodsTypes.subList(0, goodsTypes.size()-goodsTypes.size()%4));
							}
							else{
								goodsClassAdapter.setItems(goodsTypes);
							}
						}else{
							// With only one of goods or service enabled, the whole list is shown.
							goodsClassAdapter.setItems(goodsTypes);
						}
					}
				}else{//***该用户为个人***//
					// Guests and member_type 0 users get the title row built from the tree
					// instead.
					showGoodTypes();
				}
			}
		});
		
		ApiRequests.loadServiceTypes(getActivity(), type, new ApiResponseHandler(getActivity()){
			@Override
			public void onInfoString(String response) {
				super.onInfoString(response);
				serviceTypes=new Gson().fromJson(response, new TypeToken<List<AllTypeBean>>() {}.getType());
				LogUtil.logError(serviceTypes.toString());
				
				updateStoreVisibility();
				
				if(storeClassLayout.getVisibility()==View.VISIBLE){//***该用户为店铺***//
					// Same multiple-of-4 trim as the goods callback. There is no login check here
					// because updateStoreVisibility makes the store panel visible only for
					// logged-in users.
					if(SessionCache.getUserInfo().item.goods&&SessionCache.getUserInfo().item.service){
						if(serviceTypes.size()>4){//***只保留4的倍数个分类***//
							servicesClassAdapter.setItems(serviceTypes.subList(0, serviceTypes.size()-serviceTypes.size()%4));
						}else{
							servicesClassAdapter.setItems(serviceTypes);
						}
					}else{
						servicesClassAdapter.setItems(serviceTypes);
					}
				}else{//***该用户为个人***//
					showServiceTypes();
				}
			}
		});
	}
	
	/**
	 * 用户身份检测
	 * */
	private void updateStoreVisibility(){
		// Afterwards exactly one of the store panel and the full-category panel is visible: guests
		// and member_type 0 see the full panel, and any other member_type sees the store panel.
		if(SessionCache.isLoggedIn()){
			LogUtil.logError(SessionCache.getUserInfo().member_type+"");
			//***店铺***//
			if(SessionCache.getUserInfo().member_type==0){//***判断用户是否为店铺***//
				storeClassLayout.setVisibility(View.GONE);
				allTypeLayout.setVisibility(View.VISIBLE);
			}else{
				storeClassLayout.setVisibility(View.VISIBLE);
				allTypeLayout.setVisibility(View.GONE);
			}
		}else{
			storeClassLayout.setVisibility(View.GONE);
			allTypeLayout.setVisibility(View.VISIBLE);
		}
		
		//***是否开通商品/服务***//
		if(SessionCache.isLoggedIn()){
			if(SessionCache.getUserInfo().item.goods){
				goodsClassLayout.setVisibility(View.VISIBLE);
			}else{
				goodsClassLayout.setVisibility(View.GONE);
			}
			if(SessionCache.getUserInfo().item.service){
				servicesClassLayout.setVisibility(View.VISIBLE);
			}else{
				servicesClassLayout.setVisibility(View.GONE);
			}
		}
		
	}
	
	private void showGoodTypes(){
		// An empty or missing list hides the goods title row. Otherwise the row is rebuilt, the
		// first title is highlighted, and the grid starts on that first category's children.
		if(goodsTypes!=null&&goodsTypes.size()>0){
			goodTypeLayout.setVisibility(View.VISIBLE);
			// Runs on every reload, so without clearing, the titles would be added again after the
			// old ones.
			goodTypesContainer.removeAllViews();
			for(int i=0;i<goodsTypes.size();i++){
				goodTypesContainer.addView(createGoodTypeView(getActivity(), goodsTypes.get(i)));
			}
			selectGoodType(0);
			layoutAdapter.setTypes(goodsTypes.get(0).child);
		}else{
			goodTypeLayout.setVisibility(View.GONE);
		}
	}
	/**
	 * Unlike showGoodTypes, no service title is preselected and layoutAdapter is left as it is, so
	 * the grid changes only when a service title is tapped.
	 */
	private void showServiceTypes(){
		if(serviceTypes!=null&&serviceTypes.size()>0){
			serviceTypeLayout.setVisibility(View.VISIBLE);
			serviceTypesContainer.removeAllViews();
			for(int i=0;i<serviceTypes.size();i++){
				serviceTypesContainer.addView(createServiceTypeView(getActivity(), serviceTypes.get(i)));
			}
		}else{
			serviceTypeLayout.setVisibility(View.GONE);
		}
	}
	
	private void bindSpinner(){
		spinnerLayout=(LinearLayout) rootView.findViewById(R.id.layout);
		spinnerText=(TextView) rootView.findViewById(R.id.spinner_text);
		spinnerImage=(ImageView) rootView.findViewById(R.id.spinner_image);
		keywordInput=(EditText) rootView.findViewById(R.id.keyword);
		searchButton=(ImageView) rootView.findViewById(R.id.search);
		
		// Both views route to this fragment's onClick, which switches on their ids.
		spinnerLayout.setOnClickListener(this);
		searchButton.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout:
			showSearchTypePopup();
			break;
		case R.id.search:
			doSearch();
			break;
		}
	}
	
	/**
	 * A new popup and adapter are built on every open. The arrow icon switches to the close image
	 * here and back in the dismiss listener.
	 */
	private void showSearchTypePopup(){
		
		spinnerImage.setImageResource(R.mipmap.ic_spinner_close);
		LinearLayout layout=new LinearLayout(getActivity());
		layout.setBackgroundColor(getResources().getColor(R.color.colorWhite));
		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
		View view=View.inflate(getActivity(), R.layout.popupwindow_search_type, null);
		searchTypeList=(ListView) view.findViewById(R.id.list);
		searchTypeAdapter=new SearchTypeAdapter(getActivity());
		searchTypeList.setAdapter(searchTypeAdapter);
		searchTypeAdapter.setTypes(searchTypes);
		searchTypeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes searchTypes directly, which matches the rows because the
				// adapter was given that same list.
				selectedSearchType=searchTypes.get(position);
				spinnerText.setText(searchTypes.get(position));
				searchTypePopup.dismiss();
			}
		});
		layout.addView(view);
		
		searchTypePopup=new PopupWindow(layout,ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		searchTypePopup.setAnimationStyle(R.style.popwin_anim_style); // 设置动画
		searchTypePopup.setFocusable(true); // 设置PopupWindow可获得焦点
		searchTypePopup.setOutsideTouchable(true); // 设置PopupWindow外部可触摸
		// PopupWindow needs a background drawable for the outside-touch setting to dismiss it on
		// older Android versions.
		searchTypePopup.setBackgroundDrawable(new BitmapDrawable()); // 设置背景图片
		searchTypePopup.showAsDropDown(spinnerLayout,0,0);
		searchTypePopup.update();
		searchTypePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
	        @Override
	        public void onDismiss() {
	        	spinnerImage.setImageResource(R.mipmap.ic_down_more_type);
	        }
	    });
	}
	
	
	
	private void doSearch(){
		// Trimming makes input of only spaces count as empty, which shows a toast instead of
		// searching.
		String keyword=keywordInput.getText().toString().trim();
		if(TextUtils.isEmpty(keyword)){
			ToastUtils.showToast("", getActivity());
		}else{
			if(!SessionCache.isLoggedIn()){//***若用户未登录，保存搜索记录***//
				saveSearchHistory(keyword);
			}
			// store_id carries the member_type for logged-in users and 0 for guests, the same
			// value loadTypes sends.
			int storeId=SessionCache.isLoggedIn()?SessionCache.getUserInfo().member_type:0;
			startActivity(new Intent(getActivity(), SearchResultActivity.class)
				.putExtra("keyword", keyword)
				.putExtra("searchType", selectedSearchType)
				.putExtra("store_id", storeId));
			keywordInput.setText("");
		}
	}
	
	/**
	 * Returns early if the keyword equals one of the comma-separated saved entries; otherwise the
	 * keyword is appended to the stored string. A null history throws on split, is caught by the
	 * empty catch, and the keyword is still saved.
	 */
	private void saveSearchHistory(String keyword){
		String history=SessionCache.getSearchHistory();
		try{
			String[] historyArr=history.split(",");
			for(int i=0;i<historyArr.length;i++){
				if(historyArr[i].equals(keyword)){//***已经存在***//
					return;
				}
			}
		}catch(Exception e){};
		SessionCache.saveSearchHistory(history+keyword+"");
	}
	
	/**
	 * Shows a loading indicator while the names load. It then stores them and makes the first name
	 * both the spinner label and selectedSearchType.
	 */
	class TypeNameCallback extends ApiResponseHandler{

		public TypeNameCallback(Context context) {
			super(context);
			withLoading("");
		}

		@Override
		public void onInfoString(String response) {
			super.onInfoString(response);
			searchTypes=new Gson().fromJson(response, new TypeToken<List<String>>() {}.getType());
			LogUtil.logError(searchTypes.toString());
			spinnerText.setText(searchTypes.get(0));
			ClassFragment.selectedSearchType=searchTypes.get(0);
		}
	}
	
	/**
	 * Builds one goods title. Tapping it clears the highlights in all four title containers,
	 * highlights itself, and switches the grid to mode 1 with this category's children.
	 */
	public View createGoodTypeView(Context context,final AllTypeBean type){
		View view=View.inflate(context, R.layout.item_menu_type, null);
		final TextView titleView=(TextView) view.findViewById(R.id.title);
		titleView.setText(type.name);
		titleView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				resetTypeHighlights();
				titleView.setBackgroundColor(Color.parseColor(""));
				titleView.setTextColor(Color.parseColor(""));
				layoutAdapter.setType(1);
				layoutAdapter.setTypes(type.child);
			}
		});
		return view;
	}
	/**
	 * Same as the goods title except that the grid mode is set to 2.
	 */
	public View createServiceTypeView(Context context,final AllTypeBean type){
		View view=View.inflate(context, R.layout.item_menu_type, null);
		final TextView titleView=(TextView) view.findViewById(R.id.title);
		titleView.setText(type.name);
		titleView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				resetTypeHighlights();
				titleView.setBackgroundColor(Color.parseColor(""));
				titleView.setTextColor(Color.parseColor(""));
				layoutAdapter.setType(2);
				layoutAdapter.setTypes(type.child);
			}
		});
		return view;
	}
	
	/**
	 * Casts the container's child to TextView, so item_menu_type's root must be that TextView;
	 * index must be within goodTypesContainer's children.
	 */
	private void selectGoodType(int index){
		resetTypeHighlights();
		TextView childView=(TextView) goodTypesContainer.getChildAt(index);
		childView.setBackgroundColor(Color.parseColor(""));
		childView.setTextColor(Color.parseColor(""));
	}
	
	//***重置高亮***//
	private void resetTypeHighlights(){
		// Also resets the teacher and store containers, though no code here adds views to them.
		for(int i=0;i<goodTypesContainer.getChildCount();i++){
			TextView childView=(TextView) goodTypesContainer.getChildAt(i);
			childView.setBackgroundColor(Color.parseColor(""));
			childView.setTextColor(Color.parseColor(""));
		}
		for(int i=0;i<serviceTypesContainer.getChildCount();i++){
			TextView childView=(TextView) serviceTypesContainer.getChildAt(i);
			childView.setBackgroundColor(Color.parseColor(""));
			childView.setTextColor(Color.parseColor(""));
		}
		for(int i=0;i<teacherTypesContainer.getChildCount();i++){
			TextView childView=(TextView) teacherTypesContainer.getChildAt(i);
			childView.setBackgroundColor(Color.parseColor(""));
			childView.setTextColor(Color.parseColor(""));
		}
		for(int i=0;i<storeTypesContainer.getChildCount();i++){
			TextView childView=(TextView) storeTypesContainer.getChildAt(i);
			childView.setBackgroundColor(Color.parseColor(""));
			childView.setTextColor(Color.parseColor(""));
		}
	}
}
