/*
 * Holds ad_start, user_id, tok and sid as string fields only.
 */
package com.ixtarex.zmyd.bean;

public class UserSidBean extends BaseBean {

	public String ad_start;
	public String user_id;
	public String tok;
	public String sid;
}
