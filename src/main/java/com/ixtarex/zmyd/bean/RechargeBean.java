/*
 * Groups a float total_money with a list of RechargeListBean entries; the total is a separate
 * field, not computed from the list.
 */
package com.ixtarex.zmyd.bean;

import java.util.List;

public class RechargeBean extends BaseBean {

	public float total_money;
	public List<RechargeListBean> list;

}
