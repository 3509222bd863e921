/*
 * Carries a single string field, tn, and nothing else.
 */
package com.ixtarex.zmyd.bean;

public class YinLianPayBean extends BaseBean {

	public String tn;
}
