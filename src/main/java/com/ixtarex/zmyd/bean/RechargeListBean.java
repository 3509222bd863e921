/*
 * Holds one entry whose pay_time and amount are both strings, so amount has to be parsed before
 * any arithmetic.
 */
package com.ixtarex.zmyd.bean;

public class RechargeListBean extends BaseBean {


	public String pay_time;
	public String amount;
}
