package com.ixtarex.zmyd.bean;

import java.util.List;

/**
 * Refund form data; the reason lists are split by whether goods were received and whether a
 * service was done.
 */
public class RefundOrderBean extends BaseBean {

//	order_id	int	订单ID
//	goods_id	int	订单中商品ID
//	id	string	退款原因ID
//	name	string	退款原因
//	refund_fee	float	预计退款金额

	public int order_id;
	public int goods_id;
	/**
	 * Both reson and reason have the same type; the code may receive either key.
	 */
	public Reson reson;
	public Reson reason;
	public float refund_fee;

	public class Reson extends BaseBean {

		public List<Receive> receive;
		public List<Receive> not_receive;
		public List<Receive> service;
		public List<Receive> not_service;

		public class Receive extends BaseBean {

			public String id;
			public String name;
		}
	}


}
