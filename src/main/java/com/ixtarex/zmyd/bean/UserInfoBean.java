/*
 * Collects a user's profile, money, level, order counters, coupons, payment settings, scores and
 * store link, with no logic. It also holds an Item of per-section boolean switches. Money appears
 * in three forms: user_money as a float, balance as a string and money_refund_procedure as a
 * double ratio.
 */
package com.ixtarex.zmyd.bean;

import java.util.List;

public class UserInfoBean extends BaseBean {

	/** 用户名*/
	public String username;
	public String user_nickname;
	/** 用户钱*/
	public float user_money;
	/** 头像*/
	public String avatar;
	public String age;
	public String desc;
	public String sex;
	/** 用户级别ID*/
	public String user_level;
	/** 用户级别名字*/
	public String user_level_name;
	/** 用户等级信息显示*/
	public List<UserLevelInfo> user_level_info;
	/** 订单总数，进行中，待验收，待评价 这三个的总数*/
	public int order_count;
	/** 服务订单总数，进行中，待支付，待预约，待验收，待评价，退换货*/
	public int order_service_count;
	/** 服务预约单总数*/
	public int order_service_book_count;


	/** 余额*/
	public String balance;
	public int coupons_count;
	/** 余额提现的手续费比例*/
	public double money_refund_procedure;

	/**
	 * member_type is an int and defaults to 0 when it is unset.
	 */
	public int member_type;

	public int next_count;

	public int next_next_count;

	/**
	 * set_paypwd stays false unless it is set.
	 */
	public boolean set_paypwd;

	public String user_email;
	/**
	 * pay_score and score are separate ints, and nothing here links them.
	 */
	public int pay_score;
	public int score;
	public int store_id;
	public String store_name;

	public class UserLevelInfo extends BaseBean{

		public int section;
		public String section_name;
		public String name;
	}

	/** 控制不同界面是否显示*/
	public Item item;
	/**
	 * All four flags default to false, so an Item built without values leaves every section off.
	 */
	public class Item extends BaseBean{
		/** 服务类*/
		public boolean service;
		public boolean goods;
		public boolean tec;
		public boolean store;
	}
}
