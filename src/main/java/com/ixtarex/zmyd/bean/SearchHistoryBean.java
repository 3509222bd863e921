/*
 * Pairs an id with a stored keyword string, as fields only.
 */
package com.ixtarex.zmyd.bean;

public class SearchHistoryBean extends BaseBean {

	public int id;
	public String keywords;	//	搜索关键词
}
