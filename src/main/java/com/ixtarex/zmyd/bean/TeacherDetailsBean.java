/*
 * Combines a TeacherInfo profile with two lists, service and goods, which share the
 * TeacherServiceList type. Each entry has both a goods_id and a service_id field, and whichever
 * one is unset stays 0. In each entry, min_price and buy_count are strings while service_price is
 * a float.
 */
package com.ixtarex.zmyd.bean;

import java.util.List;

public class TeacherDetailsBean extends BaseBean {

	public TeacherInfo info;
	public List<TeacherServiceList> service;
	public List<TeacherServiceList> goods;

	public class TeacherInfo extends BaseBean{

		public String job;
		public int id;
		public int store_id;
		public String short_desc;
		public String skill_age;
		public String user_nickname;
		public String avatar;
		public String work_no;
	}

	public class TeacherServiceList extends BaseBean{


		public int  goods_id ;  //	商品ID
		public String goods_thumb;	//产品图标
		public String  goods_name ;	//商品名称
		public String buy_count;	//购买次数
		public String  min_price  ;//商品最小的价格
		public String is_hot;
		public float service_price;
		public boolean has_auto_coupon;

		public int service_id;
	}
}
