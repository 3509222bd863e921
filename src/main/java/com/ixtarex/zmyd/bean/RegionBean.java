/*
 * Pairs an int region_id with a name, as fields only with no methods.
 */
package com.ixtarex.zmyd.bean;

public class RegionBean extends BaseBean {

	public int region_id;
	public String name;
}
