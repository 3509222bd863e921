/*
 * Describes a coupon together with its store, goods and sharing details, as public fields with no
 * logic. The numeric values are mixed in type: coupon_fee, use_type and stock are strings, while
 * buy_fee and goods_price are floats.
 */
package com.ixtarex.zmyd.bean;

public class RedBaoBean extends BaseBean {

	public int from_store_id;
	public int coupon_id;
	public String coupon_name;
	public String store_name;	//店名称
	public String coupon_fee;
	public int coupon_sys_type ;
	public String store_logo;	//店铺图标
	public String conpon_desc;
	public String star_time;  //开始时间
	public String end_time;  //结束时间
	public String use_type;	//	1 无限使用 2仅可使用一次
	public String stock;	//	0是无库存，其他是此优惠劵已领取了多少次
	/**
	 * As an int, buy_type is 0 when unset, which is neither of the listed values 1 and 2.
	 */
	public int buy_type;	//	1是可用 2为不可用
	public float buy_fee;	//	使用条件
	public int goods_id ;
	public float goods_price ;
	public String title;
	public String thumb;
	public String share_link;
	public String shar_logo;



}
