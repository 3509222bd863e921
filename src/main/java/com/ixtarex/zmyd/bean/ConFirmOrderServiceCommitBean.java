/*
 * Result of committing a service order: order_amount, os_sn, os_id as an int, order_count and
 * pay_code.
 */
package com.ixtarex.zmyd.bean;

public class ConFirmOrderServiceCommitBean extends BaseBean {
    public float order_amount;
    public String os_sn;
    public int os_id;
    public int order_count;
    public String pay_code;
}
