/*
 * Wraps a list of TXInFo records, each with a string status, an apply time, a float withdraw_fee,
 * a code number and a bank name.
 */
package com.ixtarex.zmyd.bean;

import java.util.List;

public class TXreCordBean extends BaseBean {

	public List<TXInFo> info;

	public class TXInFo extends BaseBean{

		//status 0=>'审核中',1 =>'审核通过' ,2=>'已汇出',3=>'已退回'
		public String status;
		/**
		 * apply_time is kept as a string, not a numeric time.
		 */
		public String apply_time;
		public float withdraw_fee;
		public String code_number;
		public String bank_name;
	}
}
