/*
 * Carries a message plus score, time and type strings as public fields with no methods.
 */
package com.ixtarex.zmyd.bean;

public class PayIntegralBean extends BaseBean {

	public String msg;
	public String score;//用户总积分
	public String add_time;//积分获得时间
	public String type;//类型

}
