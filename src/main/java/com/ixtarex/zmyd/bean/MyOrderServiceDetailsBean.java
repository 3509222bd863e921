/*
 * Describes one service order as plain public fields with no methods. It holds the order details,
 * a list of its booking entries, and a list of OrderTeacher entries that each carry an id and
 * user_nickname. The nested types, including OrderBack inside OrderDetails, are non-static inner
 * classes, so each instance is tied to an enclosing outer instance. Money amounts are floats and
 * most ids are ints, while the identifiers in order_back are strings.
 */
package com.ixtarex.zmyd.bean;

import java.util.List;

public class MyOrderServiceDetailsBean extends BaseBean {

	public OrderDetails order;
	public List<OrderService> book;
	public List<OrderTeacher> userName;

	public class OrderDetails extends BaseBean{

		public String store_name;
		/**
		 * pay_fee, points, coupon_fee, order_amount, orig_price and surplus are floats, so sums of
		 * them can carry binary rounding error.
		 */
		public float pay_fee;
		public float points;
		public String socre;
		public String pay_code;
		public String pay_time;
		public float coupon_fee;
		public String store_id;
		public float order_amount;
		public int os_id;
		public int service_id;
		public String add_time;
		public float orig_price;
		public float surplus;
		public int upgrade_from_os_id;
		public String os_sn;
		public int status;
		public String service_thumb;
		public String service_type_name;
		public String spec_item_id;
		public String service_name;
		public String service_time;
		public String finsh_time;
		public String spec_item_title;
		public boolean can_refund;

		/**
		 * As an int, refund_status is 0 when nothing sets it, and the listed values read that as
		 * no refund started.
		 */
		public int refund_status;//0:未发起退款  1退款中 2退款拒绝 3已退款 4处理中 5失败

		public OrderBack order_back;

		public class OrderBack extends BaseBean{

			/**
			 * These are strings, unlike the enclosing order's int status and os_id, so they
			 * compare by string value rather than with ==.
			 */
			public String status;//2:退款拒需申诉  3 同意退款
			public String os_id;
			public String spec_item_id;
			public String back_id;
			public String service_id;
		}
	}


	public class OrderService extends BaseBean{

		public String artificer_name;
		public int id;
		public String book_pass;
		public String the_time;
		public int status;//1待审核 2审核通过待确定服务时间 3服务时间已确定 5待验收4申请复议
		public String book_time;
		public String finsh_time;
		public int evalutaion;
		public boolean giveUp;
		public String evalutaion_time;
		public boolean has_evalutaion;//是否已评论
	}

	public class OrderTeacher extends BaseBean{
		public int id;
		public String user_nickname;
	}
}
