/*
 * Summarizes one service listing in public fields: its name, thumbnail, prices, sale flags and an
 * end date.
 */
package com.ixtarex.zmyd.bean;

public class ServiceBean extends BaseBean {

	public String goods_name;
	public String goods_thumb;
	public int service_id;
	/**
	 * min_price is a string, while shop_price and org_price are floats.
	 */
	public String min_price;
	public String is_hot;
	public String on_sale;
	public float shop_price;//显示价是最高的
	/**
	 * end_date is a long; nothing in this class fixes its unit.
	 */
	public long end_date;
	public boolean has_auto_coupon;
	public String is_promote;	//是否是活动产品
	public float org_price;
}
