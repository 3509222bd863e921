/*
 * Holds a store's id, name and logo with the list of its groups. Each Groups entry carries its own
 * store_id and keeps group_amount as a string, whereas QunMessageBean holds it as an int.
 */
package com.ixtarex.zmyd.bean;

import java.util.List;

public class SheQuBean extends BaseBean {

	public int store_id;
	public String store_name;
	public String logo;
	public List<Groups> groups;

	public class Groups extends BaseBean{

		public String group_amount;
		public int gid;
		public String group_name;
		public String group_img;
		public String group_intro;
		public String group_system;
		public String role_id;
		public String listorder;
		public int status;
		public String add_time;
		public int store_id;
	}
}
