/*
 * Holds one order record as public fields with no behavior: status and shipping fields, the
 * recipient's address, the goods name and image, amounts and a quantity. Unset numeric fields are
 * 0 and unset strings are null.
 */
package com.ixtarex.zmyd.bean;

public class OrderDeatailsIntegralGoodBean extends BaseBean {

	public int id;
	public int status;
	public String sn;
	public int shipping_status;
	public String mobile;
	public String province;
	public String city;
    public String area;
	public String address;
    public String consignee;
    public String zipcode;
    public int integeralid;
    public String shipping_name;
    public String shipping_time;
    public String finsh_time;
    public String shipping_sn;
    public String shipping_link;
    public String accept_time;
    public String goods_name;
    public String goods_thumb;
    /**
     * goods_amount and gift_integral are ints, so they hold whole numbers only.
     */
    public int goods_amount;
    public int gift_integral;
	public String note;
	public String add_time;
	public int num;
}
