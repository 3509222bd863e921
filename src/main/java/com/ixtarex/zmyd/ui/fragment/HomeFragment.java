/*
 * Builds the home screen. It inflates the layout, sizes its slots from the screen width, requests
 * the home data and, when the response arrives, fills the banner, the top image slots, the store
 * carousel, the counter grid, three goods slots, three service slots, the extension lists, the
 * recommendation grid and one of three radial menus. The parsed response is kept in a static field
 * that the later click handlers and showMenuForItem read, so they expect a load to have completed.
 * On resume it reloads when needRefresh is set, fetches the unread message count for logged-in
 * users and, when no location is cached, starts the location service alongside a 500 ms poller
 * that watches the city field the listener writes. On pause the listener and the poller are torn
 * down.
 */
package com.ixtarex.zmyd.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixtarex.zmyd.MyApplication;
import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.adapter.HomeBannerAdapter;
import com.ixtarex.zmyd.adapter.ImagePagerAdapter;
import com.ixtarex.zmyd.adapter.RecommendGoodsAdapter;
import com.ixtarex.zmyd.adapter.ServiceGridAdapter;
import com.ixtarex.zmyd.adapter.ShoppeAdapter;
import com.ixtarex.zmyd.adapter.TeacherAdapter;
import com.ixtarex.zmyd.bean.GetMessageNumberBean;
import com.ixtarex.zmyd.bean.HomeBean;
import com.ixtarex.zmyd.bean.SearchCityBean;
import com.ixtarex.zmyd.location.LocationService;
import com.ixtarex.zmyd.net.ApiRequests;
import com.ixtarex.zmyd.net.ApiResponseHandler;
import com.ixtarex.zmyd.session.SessionCache;
import com.ixtarex.zmyd.ui.activity.GoodsDateilsActivity;
import com.ixtarex.zmyd.ui.activity.GoodsListViewActivity;
import com.ixtarex.zmyd.ui.activity.LocationActivity;
import com.ixtarex.zmyd.ui.activity.MainActivity;
import com.ixtarex.zmyd.ui.activity.MyMessageActivity;
import com.ixtarex.zmyd.ui.activity.SearchActivity;
import com.ixtarex.zmyd.ui.activity.ServiceDetailsActivity;
import com.ixtarex.zmyd.ui.activity.ServicesAndGoodsListActivity;
import com.ixtarex.zmyd.ui.activity.ServicesListViewActivity;
import com.ixtarex.zmyd.ui.activity.ShopsActivity;
import com.ixtarex.zmyd.ui.activity.StoreDetailsActivity;
import com.ixtarex.zmyd.ui.activity.StoreTeacherDeatilsActivity;
import com.ixtarex.zmyd.ui.activity.StoreTeachersActivity;
import com.ixtarex.zmyd.ui.activity.StoresListViewActivity;
import com.ixtarex.zmyd.ui.activity.WebActivity;
import com.ixtarex.zmyd.ui.base.BaseHeadFragment;
import com.ixtarex.zmyd.unit.AutoScrollViewPager;
import com.ixtarex.zmyd.unit.HomeMenuHelper;
import com.ixtarex.zmyd.unit.ImageLoaderUtil;
import com.ixtarex.zmyd.unit.LogUtil;
import com.ixtarex.zmyd.unit.SharedPrefsHelper;
import com.ixtarex.zmyd.unit.ToastUtils;
import com.ixtarex.zmyd.view.MoonMenu;
import com.ixtarex.zmyd.view.MyGridViewForScrollView;
import com.ixtarex.zmyd.view.MyListViewForScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * 首頁面
 */
public class HomeFragment extends BaseHeadFragment implements OnClickListener

{
	private View rootView;
	/**
	 * Set in onCreateView to the fragment whose view was created most recently.
	 */
	public static HomeFragment instance = null;

	/** 是否需要刷新数据 */
	public static boolean needRefresh = false;

	private RelativeLayout bannerLayout;
	private AutoScrollViewPager bannerPager;
	private LinearLayout dotLayout;
	private ImagePagerAdapter bannerAdapter;

	private LinearLayout timeLayout1;
	private LinearLayout timeLayout2;
	private ImageView slideImage1;
	private ImageView slideImage2;
	private ImageView slideImage3;
	private ImageView slideImage4;
	/**
	 * The four top images in the order slideImage1 to slideImage4, so the empty-data branch can
	 * hide them all in one loop.
	 */
	private List<ImageView> slideImages = new ArrayList<>();
	private MyGridViewForScrollView timeGrid;
	private HomeBannerAdapter timeAdapter;

	private LinearLayout storeLayout;
	private ImageView storeBg;
	private ImageView storeLeft;
	private ImageView storeRight;
	private ImageView storeList;

	private LinearLayout shopsLayout;
	private LinearLayout counterLayouts;
	private MyGridViewForScrollView counterGrid;
	private ShoppeAdapter counterAdapter;

	private LinearLayout goodsLayouts;
	private LinearLayout goodLayout1;
	private LinearLayout goodLayout2;
	private LinearLayout goodLayout3;
	private ImageView goodsShow;
	private ImageView goodImage1;
	private ImageView goodImage2;
	private ImageView goodImage3;
	/**
	 * goodImages, goodNames and goodPrices are parallel lists. Index i in each belongs to the same
	 * slot, and recommend_goods.get(i) fills that slot; the service lists follow the same rule.
	 */
	private List<ImageView> goodImages = new ArrayList<>();
	private TextView goodName1;
	private TextView goodPrice1;
	private TextView goodName2;
	private TextView goodPrice2;
	private TextView goodName3;
	private TextView goodPrice3;
	private List<TextView> goodNames = new ArrayList<>();
	private List<TextView> goodPrices = new ArrayList<>();
	private MyListViewForScrollView goodsExtList;
	private RecommendGoodsAdapter goodsExtAdapter;

	private LinearLayout servicesLayouts;
	private LinearLayout serviceLayout1;
	private LinearLayout serviceLayout2;
	private LinearLayout serviceLayout3;
	private ImageView serviceShow;
	private ImageView serviceImage1;
	private ImageView serviceImage2;
	private ImageView serviceImage3;
	private List<ImageView> serviceImages = new ArrayList<>();
	private TextView serviceName1;
	private TextView servicePrice1;
	private TextView serviceName2;
	private TextView servicePrice2;
	private TextView serviceName3;
	private TextView servicePrice3;
	private List<TextView> serviceNames = new ArrayList<>();
	private List<TextView> servicePrices = new ArrayList<>();
	private MyListViewForScrollView servicesExtList;
	private ServiceGridAdapter servicesExtAdapter;

	private LinearLayout jishiAllLayout;

	private TextView recommendRecText;
	private MyGridViewForScrollView teacherGrid;
	private TeacherAdapter teacherAdapter;
	private View storeLine;
	/**
	 * Static and shared by the response callback, every click handler and showMenuForItem. It is
	 * null until the first home response is parsed, and each later response replaces it.
	 */
	private static HomeBean homeData;

	private TextView messageCount;

	private LocationService locationClient;
	private TextView locationText;
	private RelativeLayout searchLayout;
	private ImageView messageButton;
	/**
	 * These three menus are static so that the static showMenuForItem can reach them. Each
	 * response makes at most one of them visible, chosen by homeData.item.
	 */
	public static MoonMenu goodsAndServiceMenu;
	public static MoonMenu serviceMenu;
	public static MoonMenu goodsMenu;
	private LinearLayout jishiLayout;
	private LinearLayout teacherLayout1;
	private LinearLayout teacherLayout2;
	private LinearLayout teacherLayout3;
	/**
	 * Written by locationListener and read by locationPoller. A non-empty value ends the polling.
	 */
	private String city;
	/**
	 * True between startLocationPolling and stopLocationPolling. Poller passes do nothing while it
	 * is false.
	 */
	private boolean locating;

	/**
	 * Turns a location result into a city string. GPS, network and offline fixes copy getCity().
	 * Three error types show a toast and write a placeholder failure text. A null location, the
	 * excluded type and any other type leave city as it was, so the poller keeps animating its
	 * dots.
	 */
	private BDLocationListener locationListener = new BDLocationListener() {

		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location != null && location.getLocType() != 167) {
				if (location.getLocType() == BDLocation.TypeGpsLocation) {
					city = location.getCity();
				} else if (location.getLocType() == BDLocation.TypeNetWorkLocation) {
					city = location.getCity();
				} else if (location.getLocType() == BDLocation.TypeOffLineLocation) {
					city = location.getCity();
				} else if (location.getLocType() == BDLocation.TypeServerError) {
					ToastUtils.showToast("服务端网络定位失败", getActivity());
					city = "定位失败";
				} else if (location.getLocType() == BDLocation.TypeNetWorkException) {
					ToastUtils.showToast("网络不同导致定位失败，请检查网络是否通畅", getActivity());
					city = "定位失败";
				} else if (location.getLocType() == BDLocation.TypeCriteriaException) {
					ToastUtils.showToast("无法获取有效定位依据导致定位失败", getActivity());
					city = "定位失败";
				}
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent. The fragment framework attaches the returned view.
		rootView = inflater.inflate(R.layout.fragment_main_home, null);
		instance = this;

		// Must run first, because bindNavClicks and the response callback use the views it
		// assigns.
		initViews();

		bindNavClicks();

		// The request is asynchronous, so the view is returned empty and filled later by
		// HomeDataCallback.
		loadHome();
		return rootView;
	}

	private void loadHome() {
		// The callback shows a loading message from its constructor and fills the views in
		// onInfoString.
		ApiRequests.getHomeData(getActivity(), new HomeDataCallback(getActivity()));
	}

	/**
	 * Opens the menu that matches homeData.item. The isOpen check matters because toggleMenu flips
	 * the state and would otherwise close a menu that is already open. It needs a completed load
	 * and a created view, and an unknown item value does nothing.
	 */
	public static void showMenuForItem() {
		switch (homeData.item) {
		case "goods_and_service":
			if (!goodsAndServiceMenu.isOpen())
				goodsAndServiceMenu.toggleMenu();
			break;
		case "service":
			if (!serviceMenu.isOpen())
				serviceMenu.toggleMenu();
			break;
		case "goods":
			if (!goodsMenu.isOpen())
				goodsMenu.toggleMenu();
			break;
		default:
			break;
		}
	}

	/**
	 * An inner class, so onInfoString writes straight into the fragment's view fields.
	 */
	class HomeDataCallback extends ApiResponseHandler {

		public HomeDataCallback(Context context) {
			super(context);
			withLoading("正在加载首页数据,请稍候...");
		}

		@Override
		public void onInfoString(String response) {
			super.onInfoString(response);

			// From here on, every click handler reads this new response.
			homeData = new Gson().fromJson(response, HomeBean.class);

			LogUtil.logError("首页数据 =  " + homeData.toString());

			// Writes the start-ad image under "hello_img", or an empty string when the response
			// has no adstart, so an image from an earlier response is overwritten.
			if (homeData.adstart == null)
				SharedPrefsHelper.putString("hello_img", "");
			else
				SharedPrefsHelper.putString("hello_img", homeData.adstart.slide_pic);

			// INVISIBLE rather than GONE, so the area keeps the half-screen-width height that
			// initViews gave it.
			if (homeData.banner == null || homeData.banner.size() <= 0) {
				bannerLayout.setVisibility(View.INVISIBLE);
			} else {
				bannerLayout.setVisibility(View.VISIBLE);
				// A new adapter is built for each response. It also receives the dot layout and
				// acts as the page-change listener.
				bannerAdapter = new ImagePagerAdapter(getActivity(), dotLayout, homeData.banner);
				bannerPager.setAdapter(bannerAdapter);
				bannerPager.setOnPageChangeListener(bannerAdapter);
				bannerAdapter.refresh();
			}

			// Slots are chosen by listorder, not by list position: listorder 0 to 3 go to
			// slideImage1 to slideImage4, and other values are ignored. Example:
			// top=[{listorder:2},{listorder:0}] fills slideImage3 and then slideImage1, and
			// slideImage2 and slideImage4 keep whatever they showed before.
			if (homeData.top != null && homeData.top.size() > 0) {
				for (int i = 0; i < homeData.top.size(); i++) {
					if (homeData.top.get(i).listorder == 0) {
						ImageLoaderUtil.displayImage(homeData.top.get(i).slide_pic, slideImage1);
					} else if (homeData.top.get(i).listorder == 1) {
						ImageLoaderUtil.displayImage(homeData.top.get(i).slide_pic, slideImage2);
					} else if (homeData.top.get(i).listorder == 2) {
						ImageLoaderUtil.displayImage(homeData.top.get(i).slide_pic, slideImage3);
					} else if (homeData.top.get(i).listorder == 3) {
						ImageLoaderUtil.displayImage(homeData.top.get(i).slide_pic, slideImage4);
					}
				}
			} else {
				// With no top entries, all four slots are hidden.
				for (int i = 0; i < slideImages.size(); i++) {
					slideImages.get(i).setVisibility(View.GONE);
				}
			}
			// top2 is handed to the adapter as it is, including null.
			timeAdapter.setBanners(homeData.top2);

			if (!TextUtils.isEmpty(homeData.recommend_store_bg))
				ImageLoaderUtil.displayImage(homeData.recommend_store_bg, storeBg);

			// Reset so that left and right navigation starts from the first store, which is the
			// one shown next.
			storeSlideIndex = 0;
			if (homeData.recommend_store != null && homeData.recommend_store.size() > 0) {
				ImageLoaderUtil.displayImage(homeData.recommend_store.get(0).slide_pic, storeList);
			} else {
				ImageLoaderUtil.displayImage("", storeList);
			}
			// storeLine is hidden in both branches. Only the visibility of counterLayouts depends
			// on whether shoppe has entries.
			if (homeData.shoppe == null || homeData.shoppe.size() <= 0) {
				storeLine.setVisibility(View.GONE);
				counterLayouts.setVisibility(View.GONE);
			} else {
				storeLine.setVisibility(View.GONE);
				// For the trimming below: 10 counters give subList(0, 10 - 10 % 4), which is the
				// first 8. Exactly 4 counters, or 3, pass through unchanged.
				counterLayouts.setVisibility(View.VISIBLE);

				// keep only whole rows of four when there are more than four counters
				if (homeData.shoppe.size() > 4)
					counterAdapter.setItems(
							homeData.shoppe.subList(0, homeData.shoppe.size() - homeData.shoppe.size() % 4));
				else
					counterAdapter.setItems(homeData.shoppe);
			}

			if (!TextUtils.isEmpty(homeData.recommend_goods_bg))
				ImageLoaderUtil.displayImage(homeData.recommend_goods_bg, goodsShow);

			// Every goods and service slot is emptied before the refill, so a slot with no new
			// entry cannot show data from an earlier response.
			for (int i = 0; i < 3; i++) {
				clearGoodsSlot(i);
				clearServiceSlot(i);
			}

			// The loop always visits all three slots. With only two goods, get(2) throws
			// IndexOutOfBoundsException, and the catch clears the third slot.
			if (homeData.recommend_goods != null && homeData.recommend_goods.size() > 0) {
				goodsLayouts.setVisibility(View.VISIBLE);
				for (int i = 0; i < goodImages.size(); i++) {
					try {
						ImageLoaderUtil.displayImage(homeData.recommend_goods.get(i).goods_thumb,
								goodImages.get(i));
						goodNames.get(i).setText(homeData.recommend_goods.get(i).goods_name);
						// The price is the text "¥ " followed by shop_price.
						goodPrices.get(i).setText("¥ " + homeData.recommend_goods.get(i).shop_price);

						// An entry with goods_id of 0 or less keeps its image and name but hides
						// its price. Its click handler also ignores it.
						if (homeData.recommend_goods.get(i).goods_id <= 0) {
							goodPrices.get(i).setVisibility(View.GONE);
						} else {
							goodPrices.get(i).setVisibility(View.VISIBLE);
						}

					} catch (Exception e) {
						clearGoodsSlot(i);
					}
				}
			}
			// This decides the goods section's visibility and overrides the VISIBLE set above. A
			// logged-in user with member_type > 0 follows item.goods. Everyone else sees the
			// section, even when recommend_goods is empty.
			if( SessionCache.isLoggedIn())
			{
				if(SessionCache.getUserInfo().member_type>0)
				{
					if( SessionCache.getUserInfo().item.goods )
					{
						goodsLayouts.setVisibility(View.VISIBLE);
					}
					else
					{
						goodsLayouts.setVisibility(View.GONE);
					}
				}
				else
				{
					goodsLayouts.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				goodsLayouts.setVisibility(View.VISIBLE);
			}
			
			// Replaces the contents of the extra goods list with recommend_goods_ext.
			goodsExtAdapter.replaceGoods(homeData.recommend_goods_ext);

			if (!TextUtils.isEmpty(homeData.recommend_service_bg))
				ImageLoaderUtil.displayImage(homeData.recommend_service_bg, serviceShow);

			if (homeData.recommend_service != null && homeData.recommend_service.size() > 0) {
				servicesLayouts.setVisibility(View.VISIBLE);
				// Like the goods loop, this visits all three slots. A short list throws into the
				// catch, which clears that slot.
				for (int i = 0; i < serviceImages.size(); i++) {
					try {
						ImageLoaderUtil.displayImage(homeData.recommend_service.get(i).goods_thumb,
								serviceImages.get(i));
						serviceNames.get(i).setText(homeData.recommend_service.get(i).goods_name);
						// Service prices come from uniform_price. They are hidden when service_id
						// is 0 or less, and the matching click handler then does nothing.
						servicePrices.get(i).setText("¥ " + homeData.recommend_service.get(i).uniform_price);
						if (homeData.recommend_service.get(i).service_id <= 0) {
							servicePrices.get(i).setVisibility(View.GONE);
						} else {
							servicePrices.get(i).setVisibility(View.VISIBLE);
						}
					} catch (Exception e) {
						clearServiceSlot(i);
					}
				}
			}
			// The same visibility rule as the goods section, using item.service.
			if( SessionCache.isLoggedIn())
			{
				if(SessionCache.getUserInfo().member_type>0)
				{
					if( SessionCache.getUserInfo().item.service )
					{
						servicesLayouts.setVisibility(View.VISIBLE);
					}
					else
					{
						servicesLayouts.setVisibility(View.GONE);
					}
				}
				else
				{
					servicesLayouts.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				servicesLayouts.setVisibility(View.VISIBLE);
			}
			// Replaces the contents of the extra service list with recommend_service_ext.
			servicesExtAdapter.replaceServices(homeData.recommend_service_ext);

			// For a logged-in user, the recommendation block depends only on item.service, with no
			// member_type check, unlike the two sections above. When logged out, it is always
			// shown. Inside it, jishiLayout is shown only when recommend_rec is null or empty, the
			// opposite of the grid having data.
			if (SessionCache.isLoggedIn()) {
				if (SessionCache.getUserInfo().item.service) {
					jishiAllLayout.setVisibility(View.VISIBLE);

					recommendRecText.setText(homeData.recommend_rec_text);
					teacherAdapter.setRecommends(homeData.recommend_rec);

					if (homeData.recommend_rec != null && homeData.recommend_rec.size() > 0)
						jishiLayout.setVisibility(View.GONE);
					else
						jishiLayout.setVisibility(View.VISIBLE);

				} else
					jishiAllLayout.setVisibility(View.GONE);
			} else {
				jishiAllLayout.setVisibility(View.VISIBLE);

				recommendRecText.setText(homeData.recommend_rec_text);
				teacherAdapter.setRecommends(homeData.recommend_rec);

				if (homeData.recommend_rec != null && homeData.recommend_rec.size() > 0)
					jishiLayout.setVisibility(View.GONE);
				else
					jishiLayout.setVisibility(View.VISIBLE);

			}

			// All three menus are hidden first, so at most one is visible after the switch. An
			// unknown item leaves all three hidden.
			hideMenus();

			// item must be non-null, because a switch on a null String throws
			// NullPointerException.
			switch (homeData.item) {
			case "goods_and_service":
				goodsAndServiceMenu.setVisibility(View.VISIBLE);
				HomeMenuHelper.setMenuItemClickListener(goodsAndServiceMenu, getActivity(), homeData.store_id,
						homeData.item);
				break;
			case "service":
				serviceMenu.setVisibility(View.VISIBLE);
				HomeMenuHelper.setMenuItemClickListener(serviceMenu, getActivity(), homeData.store_id,
						homeData.item);
				break;
			case "goods":
				goodsMenu.setVisibility(View.VISIBLE);
				HomeMenuHelper.setMenuItemClickListener(goodsMenu, getActivity(), homeData.store_id, homeData.item);
				break;
			default:
				break;
			}

		}

	}

	/**
	 * Used before every refill and in the loop's catch. It empties the image, name and price but
	 * leaves the price visibility as it is.
	 */
	private void clearGoodsSlot(int i) {
		ImageLoaderUtil.displayImage("", goodImages.get(i));
		goodNames.get(i).setText("");
		goodPrices.get(i).setText("");
	}

	private void clearServiceSlot(int i) {
		ImageLoaderUtil.displayImage("", serviceImages.get(i));
		serviceNames.get(i).setText("");
		servicePrices.get(i).setText("");
	}

	/**
	 * Resets the menus before the response picks the one to show.
	 */
	private void hideMenus() {
		goodsAndServiceMenu.setVisibility(View.GONE);
		serviceMenu.setVisibility(View.GONE);
		goodsMenu.setVisibility(View.GONE);
	}

	/**
	 * Finds every view, sizes the slots through setSlotSize, wires the click listeners and
	 * rebuilds the parallel slot lists. The top slots and storeList use the fragment's own
	 * onClick; the others get anonymous listeners.
	 */
	private void initViews() {

		locationText = (TextView) rootView.findViewById(R.id.location);
		locationText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				startActivity(new Intent(getActivity(), LocationActivity.class));

			}
		});

		searchLayout = (RelativeLayout) rootView.findViewById(R.id.search);
		searchLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), SearchActivity.class));
			}
		});

		messageButton = (ImageView) rootView.findViewById(R.id.btn_my_message);
		messageButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The message screen opens only when requireLogin returns true.
				if (SessionCache.requireLogin(getActivity()))
					startActivity(new Intent(getActivity(), MyMessageActivity.class));
			}
		});

		bannerLayout = (RelativeLayout) rootView.findViewById(R.id.home_viewpager_layout);
		bannerPager = (AutoScrollViewPager) rootView.findViewById(R.id.home_banner_viewpager);
		dotLayout = (LinearLayout) rootView.findViewById(R.id.home_dot_ll);

		// The banner is half as tall as the screen is wide; for example, a 1080 px wide screen
		// gives a 540 px banner.
		ViewGroup.LayoutParams params = bannerLayout.getLayoutParams();
		params.height = MainActivity.screenWidth / 2;
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		bannerLayout.setLayoutParams(params);

		// Pages change every 3000 ms, and the scroll animation is slowed by a factor of 8.0.
		bannerPager.setInterval(3000);
		bannerPager.setAutoScrollDurationFactor(8.0);

		timeLayout1 = (LinearLayout) rootView.findViewById(R.id.time_layout1);
		// With a 1080 px screen: 1080 / 3 = 360, so this layout is 360 * 2.4 = 864 px high and 360
		// * 2.0 = 720 px wide.
		setSlotSize(timeLayout1, 3, 2.4, 2.0);
		timeLayout2 = (LinearLayout) rootView.findViewById(R.id.time_layout2);
		setSlotSize(timeLayout2, 3, 1.2, 2.0);

		slideImage1 = (ImageView) rootView.findViewById(R.id.scaleImageView1);
		setSlotSize(slideImage1, 3, 1.2, 1.0);
		slideImage2 = (ImageView) rootView.findViewById(R.id.scaleImageView2);
		setSlotSize(slideImage2, 3, 1.2, 1.0);
		slideImage3 = (ImageView) rootView.findViewById(R.id.scaleImageView3);
		setSlotSize(slideImage3, 3, 1.2, 2.0);
		slideImage4 = (ImageView) rootView.findViewById(R.id.scaleImageView4);
		setSlotSize(slideImage4, 3, 2.4, 1.0);
		// Each list is cleared before it is filled, because the lists are fields that outlive the
		// view. Without the clear, a recreated view would append a second set of four images.
		slideImages.clear();
		slideImages.add(slideImage1);
		slideImages.add(slideImage2);
		slideImages.add(slideImage3);
		slideImages.add(slideImage4);
		for (int i = 0; i < slideImages.size(); i++) {
			slideImages.get(i).setOnClickListener(this);
		}

		timeGrid = (MyGridViewForScrollView) rootView.findViewById(R.id.main_home_time_gridview);
		timeAdapter = new HomeBannerAdapter(getActivity());
		timeGrid.setAdapter(timeAdapter);

		storeLayout = (LinearLayout) rootView.findViewById(R.id.store_layout);
		setSlotSize(storeLayout, 2, 1.36, 2.0);
		storeBg = (ImageView) rootView.findViewById(R.id.store);
		setSlotSize(storeBg, 2, 1.36, 1.0);
		storeBg.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Opens the store list only for logged-out users or members with member_type of 0
				// or less. For other users, a tap does nothing.
				if( !SessionCache.isLoggedIn() || SessionCache.getUserInfo().member_type<=0)
				{
					Intent intent = new Intent(getActivity(), StoresListViewActivity.class);
					startActivity(intent);
				}
			}

		});
		storeLeft = (ImageView) rootView.findViewById(R.id.store_left);
		storeRight = (ImageView) rootView.findViewById(R.id.store_right);
		storeList = (ImageView) rootView.findViewById(R.id.store_list);
		setSlotSize(storeList, 2, 1.36, 1.0);
		// Handled by onClick, which picks the store at storeSlideIndex.
		storeList.setOnClickListener(this);

		shopsLayout = (LinearLayout) rootView.findViewById(R.id.shops_layout);
		shopsLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				startActivity(new Intent(getActivity(), ShopsActivity.class));

			}
		});
		counterLayouts = (LinearLayout) rootView.findViewById(R.id.conuters_layouts);
		counterGrid = (MyGridViewForScrollView) rootView.findViewById(R.id.main_home_counter_gridview);
		counterAdapter = new ShoppeAdapter(getActivity());
		counterGrid.setAdapter(counterAdapter);

		goodsLayouts = (LinearLayout) rootView.findViewById(R.id.goods_layouts);
		goodLayout1 = (LinearLayout) rootView.findViewById(R.id.good_layout1);
		goodLayout2 = (LinearLayout) rootView.findViewById(R.id.good_layout2);
		goodLayout3 = (LinearLayout) rootView.findViewById(R.id.good_layout3);
		goodsShow = (ImageView) rootView.findViewById(R.id.good_show);

		setSlotSize(goodLayout1, 2, 1.0, 1.0);
		setSlotSize(goodLayout2, 2, 1.0, 1.0);
		setSlotSize(goodLayout3, 2, 1.0, 1.0);
		setSlotSize(goodsShow, 2, 2.0, 1.0);

		goodImage1 = (ImageView) rootView.findViewById(R.id.good_1);
		goodName1 = (TextView) rootView.findViewById(R.id.good_name1);
		goodPrice1 = (TextView) rootView.findViewById(R.id.good_jiage1);
		setSlotSize(goodImage1, 2, 0.6, 0.6);
		goodImage2 = (ImageView) rootView.findViewById(R.id.good_2);
		goodName2 = (TextView) rootView.findViewById(R.id.good_name2);
		goodPrice2 = (TextView) rootView.findViewById(R.id.good_jiage2);
		setSlotSize(goodImage2, 2, 0.6, 0.6);
		goodImage3 = (ImageView) rootView.findViewById(R.id.good_3);
		goodName3 = (TextView) rootView.findViewById(R.id.good_name3);
		goodPrice3 = (TextView) rootView.findViewById(R.id.good_jiage3);
		setSlotSize(goodImage3, 2, 0.6, 0.6);

		// Cleared for the same reason as slideImages, so each list holds exactly three views in
		// slot order.
		goodImages.clear();
		goodNames.clear();
		goodPrices.clear();
		goodImages.add(goodImage1);
		goodImages.add(goodImage2);
		goodImages.add(goodImage3);
		goodNames.add(goodName1);
		goodNames.add(goodName2);
		goodNames.add(goodName3);
		goodPrices.add(goodPrice1);
		goodPrices.add(goodPrice2);
		goodPrices.add(goodPrice3);

		goodsExtList = (MyListViewForScrollView) rootView.findViewById(R.id.goods_ext);
		goodsExtAdapter = new RecommendGoodsAdapter(getActivity());
		goodsExtList.setAdapter(goodsExtAdapter);

		goodsShow.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Opens the goods list with type_id 0 and the store_id from the last response.
				getActivity().startActivity(new Intent(getActivity(), GoodsListViewActivity.class).putExtra("type_id", 0).putExtra("store_id", homeData.store_id));
			}
		});
		goodImage1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				try {
					// When the list is null or too short, the exception is swallowed, so tapping
					// an empty slot does nothing. The two handlers below do the same for slots 1
					// and 2.
					if (homeData.recommend_goods.get(0).goods_id > 0) {
						getActivity().startActivity(new Intent(getActivity(), GoodsDateilsActivity.class).putExtra("id", homeData.recommend_goods.get(0).goods_id));
					}
				} catch (Exception e) {
				}
			}
		});
		goodImage2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				try {
					if (homeData.recommend_goods.get(1).goods_id > 0) {
						getActivity().startActivity(new Intent(getActivity(), GoodsDateilsActivity.class).putExtra("id", homeData.recommend_goods.get(1).goods_id));
					}
				} catch (Exception e) {
				}
			}
		});
		goodImage3.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				try {
					if (homeData.recommend_goods.get(2).goods_id > 0) {
						getActivity().startActivity(new Intent(getActivity(), GoodsDateilsActivity.class).putExtra("id", homeData.recommend_goods.get(2).goods_id));
					}
				} catch (Exception e) {
				}
			}
		});

		servicesLayouts = (LinearLayout) rootView.findViewById(R.id.services_layouts);
		serviceLayout1 = (LinearLayout) rootView.findViewById(R.id.service_layout1);
		serviceLayout2 = (LinearLayout) rootView.findViewById(R.id.service_layout2);
		serviceLayout3 = (LinearLayout) rootView.findViewById(R.id.service_layout3);
		serviceShow = (ImageView) rootView.findViewById(R.id.service_show);

		setSlotSize(serviceLayout1, 2, 1.0, 1.0);
		setSlotSize(serviceLayout2, 2, 1.0, 1.0);
		setSlotSize(serviceLayout3, 2, 1.0, 1.0);
		setSlotSize(serviceShow, 2, 2.0, 1.0);

		serviceImage1 = (ImageView) rootView.findViewById(R.id.service_1);
		serviceName1 = (TextView) rootView.findViewById(R.id.service_name1);
		servicePrice1 = (TextView) rootView.findViewById(R.id.service_jiage1);
		setSlotSize(serviceImage1, 2, 0.6, 0.6);
		serviceImage2 = (ImageView) rootView.findViewById(R.id.service_2);
		serviceName2 = (TextView) rootView.findViewById(R.id.service_name2);
		servicePrice2 = (TextView) rootView.findViewById(R.id.service_jiage2);
		setSlotSize(serviceImage2, 2, 0.6, 0.6);
		serviceImage3 = (ImageView) rootView.findViewById(R.id.service_3);
		serviceName3 = (TextView) rootView.findViewById(R.id.service_name3);
		servicePrice3 = (TextView) rootView.findViewById(R.id.service_jiage3);
		setSlotSize(serviceImage3, 2, 0.6, 0.6);

		serviceImages.clear();
		serviceNames.clear();
		servicePrices.clear();
		serviceImages.add(serviceImage1);
		serviceImages.add(serviceImage2);
		serviceImages.add(serviceImage3);
		serviceNames.add(serviceName1);
		serviceNames.add(serviceName2);
		serviceNames.add(serviceName3);
		servicePrices.add(servicePrice1);
		servicePrices.add(servicePrice2);
		servicePrices.add(servicePrice3);

		servicesExtList = (MyListViewForScrollView) rootView.findViewById(R.id.services_ext);
		servicesExtAdapter = new ServiceGridAdapter(getActivity());
		servicesExtList.setAdapter(servicesExtAdapter);

		serviceShow.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Opens the service list with type_id 0 and the store_id from the last response.
				getActivity().startActivity(new Intent(getActivity(), ServicesListViewActivity.class).putExtra("type_id", 0).putExtra("store_id",homeData.store_id));

			}
		});
		serviceImage1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				try {
					// An empty or short service list is swallowed in the same way as the goods
					// slots.
					if (homeData.recommend_service.get(0).service_id > 0) {
						getActivity().startActivity(new Intent(getActivity(), ServiceDetailsActivity.class).putExtra("id", homeData.recommend_service.get(0).service_id));
					}
				} catch (Exception e) {
				}
			}
		});
		serviceImage2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				try {
					if (homeData.recommend_service.get(1).service_id > 0) {
						getActivity().startActivity(new Intent(getActivity(), ServiceDetailsActivity.class).putExtra("id", homeData.recommend_service.get(1).service_id));
					}
				} catch (Exception e) {
				}
			}
		});
		serviceImage3.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				try {
					if (homeData.recommend_service.get(2).service_id > 0) {
						getActivity().startActivity(new Intent(getActivity(), ServiceDetailsActivity.class).putExtra("id", homeData.recommend_service.get(2).service_id));
					}
				} catch (Exception e) {
				}
			}
		});

		jishiAllLayout = (LinearLayout) rootView.findViewById(R.id.jishi_all_layout);
		recommendRecText = (TextView) rootView.findViewById(R.id.recommend_rec_text);
		teacherGrid = (MyGridViewForScrollView) rootView.findViewById(R.id.main_home_teacher_gridview);
		teacherAdapter = new TeacherAdapter(getActivity());
		teacherGrid.setAdapter(teacherAdapter);

		storeLine = rootView.findViewById(R.id.store_line);

		goodsAndServiceMenu = (MoonMenu) rootView.findViewById(R.id.moonmenu1);
		// Fills the three menus with 5, 4 and 4 icons. The callback later shows one of them and
		// attaches its click handling.
		HomeMenuHelper.addEmptyIcons(goodsAndServiceMenu, getActivity(), 5);
		serviceMenu = (MoonMenu) rootView.findViewById(R.id.moonmenu2);
		HomeMenuHelper.addServicesIcons(serviceMenu, getActivity(), 4);
		goodsMenu = (MoonMenu) rootView.findViewById(R.id.moonmenu3);
		HomeMenuHelper.addGoodsIcons(goodsMenu, getActivity(), 4);

		jishiLayout = (LinearLayout) rootView.findViewById(R.id.jishi_layout);
		teacherLayout1 = (LinearLayout) rootView.findViewById(R.id.teacher_layout1);
		teacherLayout2 = (LinearLayout) rootView.findViewById(R.id.teacher_layout2);
		teacherLayout3 = (LinearLayout) rootView.findViewById(R.id.teacher_layout3);

		setSlotSize(teacherLayout1, 3, 1.0, 1.0);
		setSlotSize(teacherLayout2, 3, 1.0, 1.0);
		setSlotSize(teacherLayout3, 3, 1.0, 1.0);

		messageCount = (TextView) rootView.findViewById(R.id.message);

	}

	/**
	 * Sizes a view as a fraction of the screen width: width = screenWidth / splits * baseOnWidth.
	 * A baseOnHeight of 0.0 means WRAP_CONTENT, while the width has no such case. Example: a 1080
	 * px screen with splits 2, a height factor of 0.6 and a width factor of 0.6 gives a 324 x 324
	 * px image.
	 */
	private void setSlotSize(View view, int splits, double baseOnHeight, double baseOnWidth) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (baseOnHeight == 0.0) {
			params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		} else {
			params.height = (int) (MainActivity.screenWidth / splits * baseOnHeight);
		}
		params.width = (int) (MainActivity.screenWidth / splits * baseOnWidth);
		view.setLayoutParams(params);

	}

	/**
	 * Runs after initViews, because these fields are null until then.
	 */
	private void bindNavClicks() {
		storeLeft.setOnClickListener(this);
		storeRight.setOnClickListener(this);
		recommendRecText.setOnClickListener(this);

	}

	/**
	 * Removes the listener before stopping the service and then clears the field, so a second call
	 * skips the service part and only stops the polling.
	 */
	private void stopLocating() {
		if (locationClient != null) {
			// 停止定位
			locationClient.removeListener(locationListener);
			locationClient.stop();
			locationClient = null;
		}
		stopLocationPolling();
	}

	/**
	 * Polling starts before the service, so the label already shows "定位中." while the first fix is
	 * pending. The "from" extra on the activity's intent picks the option: 0 or a missing extra
	 * uses the default option, 1 uses the cached one, and any other value leaves the current
	 * option in place.
	 */
	private void startLocating() // 开始定位
	{
		startLocationPolling();

		// The location service is the dataStore field of the application object, not a new
		// instance.
		locationClient = ((MyApplication) getActivity().getApplication()).dataStore;
		locationClient.addListener(locationListener);
		int from = getActivity().getIntent().getIntExtra("from", 0);
		if (from == 0) {
			locationClient.setOption(locationClient.getDefaultOption());
		} else if (from == 1) {
			locationClient.setOption(locationClient.getCachedOption());
		}
		locationClient.start();
	}

	@Override
	public void onResume() {
		super.onResume();

		bannerPager.startAutoScroll();

		// The flag is cleared after the reload starts, so a single request answers a single
		// needRefresh.
		if (needRefresh) {
			loadHome();
			needRefresh = false;
		}

		if (!SessionCache.hasLocation()) {
			startLocating();
		} else {
			// Shows the name of the first cached city instead of locating again.
			locationText.setText(((SearchCityBean) SessionCache.getLocation().get(0)).name);
		}

		// The message count is fetched only for logged-in users, so the badge keeps its last state
		// after a logout.
		if (SessionCache.isLoggedIn()) {
			ApiRequests.fetchMessageCount(getActivity(), new MessageCountCallback(getActivity()));
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		bannerPager.startAutoScroll();

		// Removes the location listener and stops the poller while the fragment is not in front.
		stopLocating();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Auto-scrolling stops here, while onResume starts it again.
		bannerPager.stopAutoScroll();
	}

	/**
	 * Each top image case looks up the top entry whose listorder matches it. An ids value below 0
	 * breaks out of the loop, type 7 opens slide_url in WebActivity, and any other type goes to
	 * openSlotTarget. The loop continues after a match, so two entries with the same listorder
	 * would each start an activity.
	 */
	@Override
	public void onClick(View view) {

		switch (view.getId()) {
		case R.id.scaleImageView1:
			for (int i = 0; i < homeData.top.size(); i++) {
				if (homeData.top.get(i).listorder == 0) {
					if (homeData.top.get(i).ids < 0) {
						// This break leaves only the for loop; the case's own break follows.
						break;
					}
					if (homeData.top.get(i).type == 7) {
						startActivity(new Intent(getActivity(), WebActivity.class).putExtra("extras_url", homeData.top.get(i).slide_url));
					} else {
						openSlotTarget(homeData.top.get(i).type, homeData.top.get(i).ids, homeData.top.get(i).ids_2);
					}
				}
			}
			break;
		case R.id.scaleImageView2:
			for (int i = 0; i < homeData.top.size(); i++) {
				if (homeData.top.get(i).listorder == 1) {
					if (homeData.top.get(i).ids < 0) {
						break;
					}
					if (homeData.top.get(i).type == 7) {
						startActivity(new Intent(getActivity(), WebActivity.class).putExtra("extras_url", homeData.top.get(i).slide_url));
					} else {
						openSlotTarget(homeData.top.get(i).type, homeData.top.get(i).ids, homeData.top.get(i).ids_2);
					}
				}
			}
			break;
		case R.id.scaleImageView3:
			for (int i = 0; i < homeData.top.size(); i++) {
				if (homeData.top.get(i).listorder == 2) {
					if (homeData.top.get(i).ids < 0) {
						break;
					}
					if (homeData.top.get(i).type == 7) {
						startActivity(new Intent(getActivity(), WebActivity.class).putExtra("extras_url", homeData.top.get(i).slide_url));
					} else {
						openSlotTarget(homeData.top.get(i).type, homeData.top.get(i).ids, homeData.top.get(i).ids_2);
					}
				}
			}
			break;
		case R.id.scaleImageView4:
			for (int i = 0; i < homeData.top.size(); i++) {
				if (homeData.top.get(i).listorder == 3) {
					if (homeData.top.get(i).ids < 0) {
						break;
					}
					if (homeData.top.get(i).type == 7) {
						startActivity(new Intent(getActivity(), WebActivity.class).putExtra("extras_url", homeData.top.get(i).slide_url));
					} else {
						openSlotTarget(homeData.top.get(i).type, homeData.top.get(i).ids, homeData.top.get(i).ids_2);
					}
				}
			}
			break;
		case R.id.store_left:
			try {
				// Stops at index 0 with a toast. A null list or a null homeData is caught
				// silently.
				if (storeSlideIndex > 0) {
					storeSlideIndex--;
					ImageLoaderUtil.displayImage(homeData.recommend_store.get(storeSlideIndex).slide_pic, storeList);
				} else {
					ToastUtils.showToast("已经到顶了", getActivity());
				}
			} catch (Exception e) {
			}
			break;
		case R.id.store_right:
			try {
				// The right edge is size - 1. With 3 stores, at index 2 the toast shows and the
				// index stays at 2.
				if (storeSlideIndex < homeData.recommend_store.size() - 1) {
					storeSlideIndex++;
					ImageLoaderUtil.displayImage(homeData.recommend_store.get(storeSlideIndex).slide_pic, storeList);
				} else {
					ToastUtils.showToast("已经到底了", getActivity());
				}
			} catch (Exception e) {
			}
			break;
		case R.id.store_list:
			// A logged-in member always opens the store details with member_type as store_id,
			// whatever store is shown. Other users open the store at storeSlideIndex, and an ids
			// value of 0 or less only shows a toast.
			if (SessionCache.isLoggedIn() && SessionCache.getUserInfo().member_type > 0) {
				startActivity(new Intent(getActivity(), StoreDetailsActivity.class).putExtra("store_id", SessionCache.getUserInfo().member_type));
			} else {
				if (homeData.recommend_store.size() > 0) {
					if (homeData.recommend_store.get(storeSlideIndex).ids <= 0)
						ToastUtils.showToast("未设置", getActivity());
					else {
						startActivity(new Intent(getActivity(), StoreDetailsActivity.class).putExtra("store_id", homeData.recommend_store.get(storeSlideIndex).ids));
					}
				}
			}
			break;
		case R.id.recommend_rec_text:
			startActivity(new Intent(getActivity(), StoreTeachersActivity.class).putExtra("store_id", homeData.store_id).putExtra("title", homeData.recommend_rec_text));
			break;
		default:
			break;
		}
	}

	/**
	 * Reset to 0 whenever new data loads, matching the image then shown.
	 */
	private int storeSlideIndex = 0;

	/**
	 * Maps a slot type to a screen. Types 2 and 6 both open goods details, type 7 is handled by
	 * the caller, and only type 8 uses ids2. The list screens receive member_type as store_id when
	 * logged in, otherwise 0. Any unlisted type shows a toast.
	 */
	private void openSlotTarget(int type, int ids, int ids2) {
		switch (type) {
		case 1:
			startActivity(new Intent(getActivity(), GoodsListViewActivity.class).putExtra("type_id", ids).putExtra("store_id", SessionCache.isLoggedIn() ? SessionCache.getUserInfo().member_type : 0));
			break;
		case 2:
			startActivity(new Intent(getActivity(), GoodsDateilsActivity.class).putExtra("id", ids));
			break;
		case 3:
			startActivity(new Intent(getActivity(), ServiceDetailsActivity.class).putExtra("id", ids));
			break;
		case 4:
			startActivity(new Intent(getActivity(), ServicesListViewActivity.class).putExtra("type_id", ids).putExtra("store_id", SessionCache.isLoggedIn() ? SessionCache.getUserInfo().member_type : 0));
			break;
		case 5:
			startActivity(new Intent(getActivity(), StoreTeacherDeatilsActivity.class).putExtra("id", ids));
			break;
		case 6:
			startActivity(new Intent(getActivity(), GoodsDateilsActivity.class).putExtra("id", ids));
			break;
		case 8:
			startActivity(new Intent(getActivity(), ServicesAndGoodsListActivity.class).putExtra("type_id", ids).putExtra("type_id_s", ids2).putExtra("store_id", SessionCache.isLoggedIn() ? SessionCache.getUserInfo().member_type : 0));
			break;
		default:
			ToastUtils.showToast("未设置", getActivity());
		}
	}

	/**
	 * Toasts are disabled, so a failed count request leaves the badge unchanged without telling
	 * the user.
	 */
	class MessageCountCallback extends ApiResponseHandler {

		public MessageCountCallback(Context context) {
			super(context);
			disableToast();
		}

		@Override
		public void onInfoString(String response) {
			super.onInfoString(response);

			GetMessageNumberBean messageNumber = new Gson().fromJson(response, GetMessageNumberBean.class);
			LogUtil.logError(messageNumber.toString());

			// The badge shows the sum of three counters. For example, 2 replies, 0 tips and 1
			// coupon message show "3". A total of zero or less hides the badge.
			int count = messageNumber.reply_count;
			count += messageNumber.tip_count;
			count += messageNumber.coupon_msg_count;
			if (count > 0) {
				messageCount.setVisibility(View.VISIBLE);
				messageCount.setText("" + count);
			} else {
				messageCount.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Counts the dots in the locating label, cycling 1, 2, 3 and then back to 0.
	 */
	private int locatingDots = 0;

	/**
	 * Polls every 500 ms while locating is true. Each pass first re-posts itself and then checks
	 * city. Once city is non-empty, stopLocating clears locating and removes the pending pass,
	 * which ends the chain. While city stays empty, the label cycles through one, two and
	 * three dots, and the counter resets to 0 after the third.
	 */
	private Runnable locationPoller = new Runnable() {

		@Override
		public void run() {
			if (locating) {
				// This re-post happens before the city check. stopLocating removes it again, so no
				// pass runs after locating ends.
				handler.postDelayed(locationPoller, 500);
				// The listener writes the placeholder failure text into city on error codes. That
				// text also counts as non-empty here, so it is shown and sent to searchCities like a
				// real city name.
				if (!TextUtils.isEmpty(city)) {
					locationText.setText(city);
					LogUtil.logError("当前城市：" + city);
					// Clears locating before the city lookup starts, so later polls cannot issue a
					// second searchCities request for the same city.
					stopLocating();

					// Resolves the located city name on the server. On success the returned list
					// is saved to the session, so the next onResume shows its first entry instead
					// of locating again.
					ApiRequests.searchCities(getActivity(), city, new ApiResponseHandler(getActivity()) {

						@Override
						public void onStart() {
							super.onStart();
							// Default toasts are turned off at the start, and showError then shows
							// a single message of its own.
							disableToast();
						}

						@Override
						public void onInfoString(String response) {
							super.onInfoString(response);
							List<SearchCityBean> cityHistory = new Gson().fromJson(response,
									new TypeToken<List<SearchCityBean>>() {
									}.getType());
							// This saved list is what SessionCache.hasLocation and getLocation
							// read in onResume.
							SessionCache.saveLocation(cityHistory);
							LogUtil.logError("保存定位信息成功");
							LogUtil.logError(response);
						}

						@Override
						public void showError(String response) {
							super.showError(response);
							// Overwrites the city name shown above with the failure text.
							locationText.setText("定位失败");
							ToastUtils.showToast("定位失败,请手动选择定位", getActivity());
						}
					});
				} else {
					locatingDots++;
					switch (locatingDots) {
					case 1:
						locationText.setText("定位中.");
						LogUtil.logError("当前城市：定位中.");
						break;
					case 2:
						locationText.setText("定位中..");
						LogUtil.logError("当前城市：定位中..");
						break;
					case 3:
						locationText.setText("定位中...");
						LogUtil.logError("当前城市：定位中...");
						locatingDots = 0;
						break;
					default:
						break;
					}
				}
			}
		}
	};

	/**
	 * A Handler created this way is bound to the Looper of the thread that constructs the
	 * fragment, and every poller pass runs on it.
	 */
	private Handler handler = new Handler();

	/**
	 * Pending passes are removed first, so repeated calls keep only one chain. The first pass then
	 * runs at once instead of after 500 ms.
	 */
	public void startLocationPolling() {
		locating = true;
		handler.removeCallbacks(locationPoller);
		locationPoller.run();
	}

	/**
	 * Clearing the flag alone would still let one pending pass run, and that pass would do
	 * nothing. Removing the callback drops it as well.
	 */
	public void stopLocationPolling() {
		locating = false;
		handler.removeCallbacks(locationPoller);
	}

}
