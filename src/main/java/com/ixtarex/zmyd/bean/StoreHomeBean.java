/*
 * Holds a store's home page data. It has a StoreInfoBean with profile fields, a boolean collect
 * flag, and six StoreShowBean sections that share one shape of name, image, colors and content.
 * Both nested classes are non-static inner classes. StoreShopBean reuses StoreInfoBean by type.
 */
package com.ixtarex.zmyd.bean;

public class StoreHomeBean extends BaseBean {

	public StoreInfoBean store_info;
	public boolean collect;
	public StoreShowBean service;
	public StoreShowBean goods;
	public StoreShowBean technician;
	public StoreShowBean shoppe;
	public StoreShowBean index;
	public StoreShowBean promote_goods;

	public class StoreShowBean extends BaseBean{

		public String name;
		public String img;
		public String color;
		public String content;
		public String fontcolor;
	}

	public class StoreInfoBean extends BaseBean{

		/** 会员明码*/
		public String code_number;
		/** 店铺名字*/
		public String store_name;
		/** 名家背景图*/
		public String bgimgs;
		public int store_id;
		/** 电话号码*/
		public String tel;
		/** 店铺的logo*/
		public String logo;

		public String content;
		/**
		 * This collect is an int, while the top-level collect is a boolean.
		 */
		public int collect;
		public String sex;
		public int age;
		public String owner_name;
		public String pass_time;
		/**
		 * imgs is a single string here, not a list.
		 */
		public String imgs;
		public String qq;
		public String wechat;
		public int shoppe_num;

		public boolean open_service;
		public boolean open_goods;
	}
}
