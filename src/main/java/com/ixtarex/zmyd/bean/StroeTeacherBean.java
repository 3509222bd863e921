/*
 * Holds one person's id, name, avatar, description, sn, work time and nickname as public fields.
 */
package com.ixtarex.zmyd.bean;

public class StroeTeacherBean extends BaseBean {

	/** ID*/
	public int id;
	/** 名字*/
	public String name;
	public String avatar;
	public String short_desc;
	public String sn;
	public String work_time;
	public String user_nickname;
}
