/*
 * Carries a store's id, name, logo, owner and code number, with is_close held as a string.
 */
package com.ixtarex.zmyd.bean;

public class StoreBean extends BaseBean {

	public int store_id;
	public String store_name;
	public String logo;
	public String is_close;
	public String owner_name;
	public String code_number;

}
