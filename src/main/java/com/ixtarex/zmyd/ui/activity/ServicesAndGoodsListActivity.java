/*
 * Shows two swipeable tabs, goods first and services second, each a list fragment built with the
 * store and type ids from the intent. The keyword is not passed to the fragments directly. A
 * search sends a broadcast whose action depends on the selected tab and carries the trimmed text
 * in the "keyWord" extra. Tab titles come from tabTitles through the pager adapter.
 */
package com.ixtarex.zmyd.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtarex.zmyd.R;
import com.ixtarex.zmyd.ui.base.BaseHeadActivity;
import com.ixtarex.zmyd.ui.fragment.GoodsListViewFragment;
import com.ixtarex.zmyd.ui.fragment.ServicesListViewFragment;

import java.util.ArrayList;
import java.util.List;

public class ServicesAndGoodsListActivity extends BaseHeadActivity {

    private LinearLayout topLayout ;
    private ImageView backButton ;
    private EditText goodsKeywordInput ;
    private ImageView searchButton ;

    private int storeId;
    private int typeId;
    private int typeIdS ;

    private ViewPager viewPager  ;
    private TabLayout tabLayout ;

    private ServicesListViewFragment servicesFragment ;
    private GoodsListViewFragment goodsFragment ;

    private String keyword = "";
    private GoodsPageAdapter goodsPageAdapter  ; //viewPageAdapter
    private List<Fragment> fragments ;
    private List<String> tabTitles ;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_services_and_goods_list);
        // Each missing extra defaults to -1.
        storeId = getIntent().getIntExtra("store_id", -1);
        typeId = getIntent().getIntExtra("type_id", -1);
        typeIdS = getIntent().getIntExtra("type_id_s" , -1) ;

        hideHeadArea();
        findViews() ;
        initViews() ;
    }

    private void initViews(){
        fragments = new ArrayList<>() ;
        tabTitles = new ArrayList<>() ;

        //服务列表
        Bundle bundle = new Bundle() ;
        // One Bundle is reused: store_id and type_id_s are put in before the services fragment
        // gets it, then type_id is added before the goods fragment gets the same object.
        bundle.putInt("store_id" , storeId);
        bundle.putInt("type_id_s", typeIdS);

        servicesFragment = new ServicesListViewFragment() ;
        servicesFragment.setArguments(bundle);

        //商品列表
        bundle.putInt("type_id", typeId);
        goodsFragment = new GoodsListViewFragment() ;
        goodsFragment.setArguments(bundle);

        // Goods is index 0 and services index 1, which matches sendSearchBroadcast treating tab 0
        // as goods.
        fragments.add(goodsFragment) ;
        fragments.add(servicesFragment) ;

        tabTitles.add("") ;
        tabTitles.add("") ;

        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        //设置Tab 文字
        tabLayout.addTab(tabLayout.newTab().setText(tabTitles.get(0)));
        tabLayout.addTab(tabLayout.newTab().setText(tabTitles.get(1)));
        //pageAdapter
        goodsPageAdapter = new GoodsPageAdapter(getSupportFragmentManager()) ;
        // setupWithViewPager, called next, fills the tabs from this adapter's getPageTitle,
        // replacing the two tabs added by hand above.
        viewPager.setAdapter(goodsPageAdapter);
        //绑定tabLayout 到ViewPager
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * Pages come from fragments by position while the count comes from tabTitles, so the two lists
     * must have the same length. The modulo in getPageTitle keeps the title index in range.
     */
    public class GoodsPageAdapter extends FragmentPagerAdapter{

        public GoodsPageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return tabTitles.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles.get(position % tabTitles.size());
        }
    }

    private void findViews(){
        topLayout = (LinearLayout) findViewById(R.id.top_layout);
        viewPager = (ViewPager) findViewById(R.id.vp_contain) ;
        backButton = (ImageView) findViewById(R.id.back) ;
        tabLayout = (TabLayout) findViewById(R.id.tabs) ;

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        goodsKeywordInput = (EditText) findViewById(R.id.good_keyword) ;
        goodsKeywordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action starts a search. Returning false lets the
                // editor still apply its default handling.
                if(actionId == EditorInfo.IME_ACTION_SEARCH){
                    sendSearchBroadcast() ;
                }
                return false;
            }
        });
        searchButton = (ImageView) findViewById(R.id.good_search) ;
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendSearchBroadcast() ;
            }
        });
    }

    /**
     * The text is trimmed and sent even when empty. Tab 0 sends the goods action, and any other
     * tab sends the services action.
     */
    private void sendSearchBroadcast(){
        //服务搜索 / //商品搜索
        keyword = goodsKeywordInput.getText().toString() ;
        keyword = keyword.trim() ;
        if(tabLayout.getSelectedTabPosition() == 0){
            sendBroadcast(new Intent("GOODS_SEARCH_ACTION").putExtra("keyWord", keyword));
        }else {
            sendBroadcast(new Intent("SERVICE_SEARCH_ACTION").putExtra("keyWord", keyword));
        }
    }
}
