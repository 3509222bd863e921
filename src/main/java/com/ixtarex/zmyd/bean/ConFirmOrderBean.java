/*
 * Result of confirming an order: order_amount, order and parent identifiers, pay_code, order_count
 * and the os_id/os_sn pair, with identifiers mixed between int and String types.
 */
package com.ixtarex.zmyd.bean;

public class ConFirmOrderBean extends BaseBean {
    public float order_amount;
    public String order_sn;
    public int order_parent_id;
    public String pay_code;
    public String order_id;
    public String order_parent_sn;
    public int order_count;
    public String os_id;
    public String os_sn;
}
