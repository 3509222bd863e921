/*
 * Has the same shape as RegionBean, an int region_id and a name, with no behavior.
 */
package com.ixtarex.zmyd.bean;

public class SearchCityBean extends BaseBean {

	public int region_id;
	public String name;
}
