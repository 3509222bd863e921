/*
 * Lets the user pick a city from a server-provided list or a keyword search, while locating the
 * device through the application's shared location service and showing the detected city. onCreate
 * wires the views, requests the city list and starts locating. The location listener writes the
 * detected city into currentCity, and a 500 ms ticker on the main Handler polls that field,
 * animating a "locating" label until it is filled. Once both currentCity and cityList are present,
 * the ticker requests region detail for matching cities and stops locating. Tapping the current
 * city searches it on the server, caches the results in SessionCache and closes the screen.
 */
package com.ixtarex.zmyd.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.Poi;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixtarex.zmyd.MyApplication;
import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.adapter.CityAdapter;
import com.ixtarex.zmyd.adapter.CityAdapter2;
import com.ixtarex.zmyd.bean.CityBean;
import com.ixtarex.zmyd.bean.SearchCityBean;
import com.ixtarex.zmyd.location.LocationService;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.session.SessionCache;
import com.ixtarex.zmyd.ui.base.BaseHeadActivity;
import com.ixtarex.zmyd.unit.LogUtil;
import com.ixtarex.zmyd.unit.ToastUtils;

import java.util.List;

/**
 * 城市选择与定位
 */
public class LocationActivity extends BaseHeadActivity {
	
	private ListView resultListView;
	private EditText searchInput;
	private ImageView searchButton;
	private TextView currentCityText; //当前城市
	private Button locateButton;  //重新定位
	/**
	 * Both adapters take turns on the one ListView: searchAdapter holds keyword search results,
	 * cityAdapter the full city list.
	 */
	private CityAdapter searchAdapter; //搜索列表适配器
	private CityAdapter2 cityAdapter; //城市列表
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_location);
		setHeadTitle("城市列表", new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		searchInput = (EditText) findViewById(R.id.keyword);
		searchInput.addTextChangedListener(textWatcher);
		searchButton = (ImageView) findViewById(R.id.search);
		searchButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				searchCity();
			}
		});
		
		// This label both shows the locating state and acts as the button that confirms the
		// located city.
		currentCityText = (TextView) findViewById(R.id.addfence);
		currentCityText.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Nothing happens while no city is known or when the failure text was stored as
				// the city, so only a located city name is sent to the search.
				if(TextUtils.isEmpty(currentCity)||"当前城市：定位失败,请重新定位".equals(currentCity)){
					
				}else{
					ApiRequests.searchCities(context, currentCity, new ApiResponseHandler(context){
						@Override
						public void onStart() {
							super.onStart();
							disableToast();
						}

						@Override
						public void onInfoString(String responseString) {
							super.onInfoString(responseString);
							// The whole search result list is cached as the location; the same
							// response is parsed again below to pick the first city for the region
							// lookup.
							List<SearchCityBean> data = new Gson().fromJson(responseString,
									new TypeToken<List<SearchCityBean>>(){}.getType());
							SessionCache.saveLocation(data);
							LogUtil.logError("保存定位信息成功");
							LogUtil.logError(responseString);
							List<SearchCityBean> data2 = new Gson().fromJson(responseString,
									new TypeToken<List<SearchCityBean>>(){}.getType());
							// Requests the region detail only when the search returned at least one city.
							if(data2 != null && !data2.isEmpty()){
							ApiRequests.fetchRegionDetail(context, data2.get(0).region_id, 
									new ApiResponseHandler(context){
								@Override
								public void onInfoString(String responseString) {
									super.onInfoString(responseString);
									LogUtil.logError(responseString);
								}
							});
							}
							// The screen closes right after the region detail request is issued,
							// without waiting for its reply.
							finish();
						}
						
						@Override
						public void showError(String message) {
							super.showError(message);
							// The label shows the failure text but currentCity is left unchanged,
							// so tapping again retries the same city.
							currentCityText.setText("当前城市：定位失败,请重新定位");
							ToastUtils.showToast("定位失败,请手动选择定位", context);
						}
					});
				}
				
			}
		});
		locateButton = (Button) findViewById(R.id.btn_location);
		locateButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Clearing currentCity makes the ticker go back to the dots animation instead of
				// stopping at the old city. startLocation then takes the service from the
				// application again, because stopLocation may have nulled it.
				currentCity = "";
				currentCityText.setText("当前城市：定位中");
				startLocation();
			}
		});
		
		resultListView = (ListView) findViewById(R.id.list);
		cityAdapter = new CityAdapter2(context);
		searchAdapter = new CityAdapter(context);
		// The full list is the default; searchCity and the text watcher switch between the two
		// adapters.
		resultListView.setAdapter(cityAdapter);

		// The city list request and locating run side by side; the ticker waits until both
		// currentCity and cityList are available.
		loadCityList();
		startLocation();
	}
	
	@Override
	protected void onDestroy() {
		// Only this screen's listener goes; the shared client may already serve the home screen.
		if(locationClient!=null){
			locationClient.unregisterListener(locationListener);
			locationClient = null;
		}
		// Clearing isAniming and removing queued ticks keeps the ticker from running again after
		// destruction.
		stopLocating();
		handler.removeCallbacks(dotsTicker);
		super.onDestroy();
	}
	
	/**
	 * Stays null until CityListCallback parses the list; the ticker treats null as "not loaded
	 * yet".
	 */
	private List<CityBean> cityList;
	private List<SearchCityBean> searchResults;
	
	private void loadCityList() {
		//加载城市列表
		ApiRequests.fetchCityList(context, new CityListCallback(context));
	}
	
	private TextWatcher textWatcher = new TextWatcher(){
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Only an emptied box switches back to the full list; typing alone never searches,
			// that needs the search button.
			if(TextUtils.isEmpty(searchInput.getText().toString())){
				resultListView.setAdapter(cityAdapter);
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			
		}
	};
	
	private LocationService locationClient;
	/**
	 * Written by the location listener and read by the ticker; null or empty means still locating.
	 */
	private String currentCity;
	
	/**
	 * Unlike onDestroy, this also stops the shared service, then ends the animation so the next
	 * queued tick returns at once.
	 */
	private void stopLocation() {
		if(locationClient!=null){
			locationClient.unregisterListener(locationListener);
			locationClient.stop();
			locationClient = null;
		}
		stopLocating();
	}
	
	private void startLocation() {
		// initViews sets isAniming and runs the first tick immediately, and that tick schedules
		// the rest every 500 ms.
		initViews();
		locationClient = ((MyApplication) getApplication()).dataStore;
		locationClient.registerListener(locationListener);
		// The "from" extra picks the option: 0, also the default when absent, uses GPS; 1 uses
		// network; any other value keeps whatever option the service already has.
		int type = this.getIntent().getIntExtra("from", 0);
		if (type == 0) {
			locationClient.setLocationOption(locationClient.createOptionWithGps());
		} else if (type == 1) {
			locationClient.setLocationOption(locationClient.createOptionWithNetwork());
		}
		locationClient.start();
	}
    
    private BDLocationListener locationListener = new BDLocationListener() {
        @Override
        public void onReceiveLocation(BDLocation location) {
            // Null results and server-error results are ignored. currentCity only gets a value in
            // the GPS, network, offline and criteria-exception branches, and the ticker notices it
            // on its next tick.
            if (location != null && location.getLocType() != BDLocation.TypeServerError) {
                // The report text is built for every accepted result but only logged in the
                // network branch.
                StringBuffer sb = new StringBuffer(256);
                sb.append("time : ");
                sb.append(location.getTime());
                sb.append("\nerror code : ");
                sb.append(location.getLocType());
                sb.append("\nlatitude : ");
                sb.append(location.getLatitude());
                sb.append("\nlontitude : ");
                sb.append(location.getLongitude());
                sb.append("\nradius : ");
                sb.append(location.getRadius());
                sb.append("\nCountryCode : ");
                sb.append(location.getCountryCode());
                sb.append("\nCountry : ");
                sb.append(location.getCountry());
                sb.append("\ncitycode : ");
                sb.append(location.getCityCode());
                sb.append("\ncity : ");
                sb.append(location.getCity());
                sb.append("\nDistrict : ");
                sb.append(location.getDistrict());
                sb.append("\nStreet : ");
                sb.append(location.getStreet());
                sb.append("\naddr : ");
                sb.append(location.getAddrStr());
                sb.append("\nDescribe: ");
                sb.append(location.getLocationDescribe());
                sb.append("\nDirection(not all devices have value): ");
                sb.append(location.getDirection());
                sb.append("\nPoi: ");
                if (location.getPoiList() != null && !location.getPoiList().isEmpty()) {
                    for (int i = 0; i < location.getPoiList().size(); i++) {
                        Poi poi = (Poi) location.getPoiList().get(i);
                        sb.append(poi.getName() + ";");
                    }
                }
                if (location.getLocType() == BDLocation.TypeGpsLocation) {// GPS定位结果
                    sb.append("\nspeed : ");
                    sb.append(location.getSpeed());
                    sb.append("\nsatellite : ");
                    sb.append(location.getSatelliteNumber());
                    sb.append("\nheight : ");
                    sb.append(location.getAltitude());
                    sb.append("\ndescribe : ");
                    sb.append("gps定位成功");
					currentCity = location.getCity();

                } else if (location.getLocType() == BDLocation.TypeNetWorkLocation) {// 网络定位结果
                    sb.append("\noperationers : ");// 运营商信息
                    sb.append(location.getOperators());
                    sb.append("\ndescribe : ");
                    sb.append("网络定位成功");

					LogUtil.logError(sb.toString());
					currentCity = location.getCity();
                } else if (location.getLocType() == BDLocation.TypeOffLineLocation) {// 离线定位结果
                    sb.append("\ndescribe : ");
                    sb.append("离线定位成功，离线定位结果也是有效的");
					currentCity = location.getCity();
                } else if (location.getLocType() == BDLocation.TypeServerError) {
                    sb.append("\ndescribe : ");
                    sb.append("服务端网络定位失败，可以反馈IMEI号和大体定位时间到loc-bugs@baidu.com，会有人追查原因");
					currentCity = "当前城市：定位失败,请重新定位";
					ToastUtils.showToast("服务端网络定位失败，可以反馈IMEI号和大体定位时间到loc-bugs@baidu.com，会有人追查原因", context);
                } else if (location.getLocType() == BDLocation.TypeNetWorkException) {
                    sb.append("\ndescribe : ");
                    sb.append("网络不同导致定位失败，请检查网络是否通畅");
					// Only the label changes here; currentCity stays empty, so the next tick
					// overwrites this text with the dots animation.
					currentCityText.setText("当前城市：定位失败,请重新定位");
					ToastUtils.showToast("网络不同导致定位失败，请检查网络是否通畅", context);
                } else if (location.getLocType() == BDLocation.TypeCriteriaException) {
                    sb.append("\ndescribe : ");
                    sb.append("无法获取有效定位依据导致定位失败，一般是由于手机的原因，处于飞行模式下一般会造成这种结果，可以试着重启手机");
					// The failure text itself becomes currentCity, so the ticker shows it after
					// the prefix, and the tap handler refuses to search it.
					currentCity = "当前城市：定位失败,请重新定位";
					ToastUtils.showToast("无法获取有效定位依据导致定位失败，一般是由于手机的原因，" +
							"处于飞行模式下一般会造成这种结果，可以试着重启手机", context);
                }
            }
        }
    };
    
    public void initViews() {
 		isAniming = true;
 		dotsTicker.run();
 	}
 	
 	/**
 	 * Gates the ticker: once false, the next queued tick returns without re-posting, which ends
 	 * the loop.
 	 */
 	private boolean isAniming;
 	private int dots = 0;
 	private Handler handler = new Handler();
 	private Runnable dotsTicker = new Runnable() {

 		@Override
 		public void run() {
 			if (!isAniming) {
 				return;
 			}
 			// Re-posting comes before the checks, so the early return while cityList is null still
 			// leaves a tick queued to try again.
 			handler.postDelayed(this, 500);
 			if(!TextUtils.isEmpty(currentCity)){
 				currentCityText.setText("当前城市：" + currentCity);
 				LogUtil.logError("当前城市："+currentCity);
 				// Waits for a later tick if the city list has not arrived yet.
 				if(cityList == null){
 					return;
 				}
 				// The whole list is scanned, so every city whose name equals currentCity gets its
 				// own region detail request.
 				for(CityBean city : cityList){
 					for(CityBean.Citys citys : city.list){
 						if(currentCity.equals(citys.name)){
 							LogUtil.logError(citys.name+" ====== "+currentCity);
							ApiRequests.fetchRegionDetail(context, citys.id, new ApiResponseHandler(context){
								@Override
								public void onInfoString(String responseString) {
									super.onInfoString(responseString);
									LogUtil.logError(responseString);
								}
							});
 						}
 					}
 				}
 				// Locating stops whether or not any city matched.
 				stopLocation();
 				return;
 			}
 			// dots counts 1 to 6 and then resets: ticks 1 to 6 show 1 to 6 dots and tick 7 shows
 			// one dot again, so one cycle lasts 6 × 500 ms = 3 s.
 			dots++;
 			switch (dots) {
 			case 1:
 				currentCityText.setText("当前城市：定位中.");
 				LogUtil.logError("当前城市：定位中.");
 				break;
 			case 2:
 				currentCityText.setText("当前城市：定位中..");
 				LogUtil.logError("当前城市：定位中..");
 				break;
 			case 3:
 				currentCityText.setText("当前城市：定位中...");
 				LogUtil.logError("当前城市：定位中...");
 				break;
 			case 4:
 				currentCityText.setText("当前城市：定位中....");
 				LogUtil.logError("当前城市：定位中....");
 				break;
 			case 5:
 				currentCityText.setText("当前城市：定位中.....");
 				LogUtil.logError("当前城市：定位中.....");
 				break;
 			case 6:
 				currentCityText.setText("当前城市：定位中......");
 				LogUtil.logError("当前城市：定位中......");
 				dots = 0;
 				break;
 			}
 		}
 	};
 	
 	public void stopLocating() {
 		isAniming = false;
 	}
 	
 	private void searchCity() {
 		// The keyword is trimmed, so input made only of spaces counts as empty and only shows the
 		// toast.
 		String keyword = searchInput.getText().toString().trim();
 		if(TextUtils.isEmpty(keyword)){
 	 	 	 ToastUtils.showToast("请输入关键字",context);
 	 	 }else{
 	 	 	 // The search adapter is shown before the reply arrives, so it keeps the previous
 	 	 	 // results until CitySearchCallback replaces them.
 	 	 	 resultListView.setAdapter(searchAdapter);
 	 	 	 ApiRequests.searchCities(context, keyword, new CitySearchCallback(context));
 	 	 }
 	}
 	
 	class CitySearchCallback extends ApiResponseHandler {
 		
 		public CitySearchCallback(Context context) {
 			super(context);
 			withLoading("正在搜索中,请稍候...");
 		}
 		
 		@Override
 		public void onInfoString(String responseString) {
 			super.onInfoString(responseString);
 			searchResults = new Gson().fromJson(responseString, 
 					new TypeToken<List<SearchCityBean>>(){}.getType());
 			LogUtil.logError(searchResults.toString());
 			// The adapter is set again after its data is updated, so the search results are what
 			// the list shows.
 			searchAdapter.setCities(searchResults);
 			resultListView.setAdapter(searchAdapter);
 		}
 	}
 	
 	class CityListCallback extends ApiResponseHandler {
 		
 		public CityListCallback(Context context) {
 			super(context);
 			withLoading("加载城市列表中,请稍候..");
 		}
 		
 		@Override
 		public void onInfoString(String responseString) {
 			super.onInfoString(responseString);
 			// Assigning cityList also unblocks the ticker, which can now match currentCity against
 			// it.
 			cityList = new Gson().fromJson(responseString, 
 					new TypeToken<List<CityBean>>(){}.getType());
 			LogUtil.logError(cityList.toString());
 			cityAdapter.setCities(cityList);
 		}
 	}
 	
}
