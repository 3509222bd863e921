/*
 * Holds a service's amount, time, name and thumbnail, plus a list of its bookings. Each
 * ServiceBooksPFBean repeats service_amount, service_name, service_time and service_thumb, so a
 * booking can hold values that differ from the outer ones. Being a non-static inner class, each
 * booking also needs an outer instance.
 */
package com.ixtarex.zmyd.bean;

import java.util.List;

public class ServiceBookPinFenNoBean extends BaseBean {

	public float  service_amount;
	public String service_time;
	public String service_name;
	public String service_thumb;
	public List<ServiceBooksPFBean> list;

	public class ServiceBooksPFBean extends BaseBean{

		public String the_time;
		public String artificer_name;
		public int book_id ;
		public float service_amount;
		public int order_id;
		public String book_time ;
		/**
		 * giveUp stays false unless it is set.
		 */
		public boolean giveUp;
		public String service_name;
		public String service_time ;
		public String finsh_time;
		public String service_thumb;
	}

}
