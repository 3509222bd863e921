/*
 * Three integer counts: tip_count, reply_count and coupon_msg_count.
 */
package com.ixtarex.zmyd.bean;

public class GetMessageNumberBean extends BaseBean {
    public int tip_count;
    public int reply_count;
    public int coupon_msg_count;
}
