package com.ixtarex.zmyd.bean;

/**
 * Read order_sn or oder_sn depending on the order kind; the other one stays null.
 */
public class OrderSnBean extends BaseBean {

	/** 服务或商品类订单返回订单号  key是order_sn*/
	public String order_sn;
	/** 其他类订单返回订单号  key是oder_sn*/
	public String oder_sn;
}
