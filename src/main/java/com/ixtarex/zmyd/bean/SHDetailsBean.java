package com.ixtarex.zmyd.bean;

import java.util.List;

/**
 * Refund detail; most status values are kept as text, so compare them as strings.
 */
public class SHDetailsBean extends BaseBean {

	public String back_id;//退款ID
	public String order_id;//订单ID
	public String service_id;//商品ID
	public String spec_item_id;//sku
	public String back_sn;//退款编号
	public String back_time;//申请退款时间
	/**
	 * A non-null value is also how it shows whether the merchant has agreed to the refund.
	 */
	public String apply_time;//商家审核时间，也是当前是否有商家同意退款的标识
	public String finish_time;//完成退款时间
	public String apply_user_id;//申请退款人ID
	/**
	 * 3 and 6 share the same label, and 4 and 12 are both rejections; use the numeric value, not
	 * the label.
	 */
	public String status;//退款 申请状态：1：用户申请退款 2：服务人员拒绝销售退款 3：平台拒绝 4：驳回退款 5：服务人员申请协商 6：平台拒绝 7：同意退款 8：处理中 9：退款成功 10：退款失败 11：订单正在走途径途中 12驳回
	public String reason;//申请退款原因
	public int back_type;//退款方式 ：1为只退款；2为退货退款
	public float back_fee;//退款金额
	public float refund_points;//退还积分
	public float refund_surplus;//退还余额
	public String confirm_note;//商家备注
	public String back_note;//申请退款备注
	public String refund_time;//退款时间
	public String refund_status;//退款审核状态
	public String store_name;//店铺名字
	public String shipping_name;//物流名称
	/**
	 * Tells which ID order_id holds: 1 for an order ID, 2 for an upgrade order ID.
	 */
	public int source_type;//当前ID类型：1为订单ID；2为升级订单ID

	public String shipping_sn;//物流编号
	public String pay_name;	//	支付方式名称
	/**
	 * The pay_code values shown are wxpay and alipay.
	 */
	public String pay_code;	//	wxpay微信支付 alipay 支付宝
	public int goods_id;	//	商品ID
	public String os_id;
	public int order_status;
	public int order_pay_status;
	public boolean has_points;
	public boolean has_surplus;
	public List<String> imgs;

}
