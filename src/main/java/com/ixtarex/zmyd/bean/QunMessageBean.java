/*
 * Holds one group's ids, member count, name, intro, system text and image as public fields.
 */
package com.ixtarex.zmyd.bean;

public class QunMessageBean extends BaseBean {

	public int id;
	public int gid;
	public int group_amount;
	public String group_name;
	public String group_intro;
	public String group_system;
	public String group_img;
}
