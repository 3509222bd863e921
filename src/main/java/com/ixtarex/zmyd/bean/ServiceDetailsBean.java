/*
 * Describes one service in full as public fields with no methods: store contact, SKU and spec
 * lists, images, prices, stock, and promotion and upgrade data. Price fields mix floats and
 * strings, so min_price, upgrade_price and back_money have to be parsed before they can be
 * compared with shop_price or promote_price.
 */
package com.ixtarex.zmyd.bean;

import java.util.List;

public class ServiceDetailsBean extends BaseBean {


	public String address;
	public String tel;
	public List<SpecItem> spec_item;
	public List<Specs> specs;



	public boolean open_specs;

	public List<BannerBean> service_img ;

	/**
	 * As an int, is_on_sale reads as 0 when it is unset.
	 */
	public int is_on_sale;//是否可以购买
	public int service_id;
	public String store_name;
	public int store_id;
	public String goods_desc;
	public int stock;
	public float score;
	public int buy_count;

	public String share_link;
	public String goods_name;



	public String is_promote;	//	是否是活动产品 1是；0不是

	/**
	 * As a long, promote_end_date is 0 when the value is absent.
	 */
	public long promote_end_date;	//	只在活动里面有，用这个数据来判断是否是有活动
	public float promote_price;	//	只在活动里面有，显示这个价格，如果有活动，屏蔽minprice
	public float shop_price;	//	商店价

	public String goods_thumb;	//	产品图标
	public boolean collect;	//	是否收藏
	public String is_hot;	//	是否是热卖 1是；0不是
	public float final_price;	//	总服务费结算
	public String min_price;	//	最小价格

	public boolean canSeeStore;//是否允许查看店铺介绍

	public List<LevelPriceBean> level_price;
	public String service_interval;
	public String use_time;
	public int from_service_id;
	public int from_os_id;
	public String upgrade_price;
	public String back_money;
	public String service_type;
	public String service_time;
	public String service_valid;
	public boolean has_auto_coupon;

	public boolean isFlag;

	public class SpecItem extends BaseBean{

		public float productprice;
		public String specs;
		public String id;
		public float marketprice;
		public int stock;
		public String goods_id;
		public String title;
	}

	public class Specs extends BaseBean{

		/**
		 * Specs nest through child to any depth, so code that walks the tree has to stop where
		 * child is null or empty.
		 */
		public List<Specs> child;
		public int parentid;
		public int id;
		public String name;
	}
}
