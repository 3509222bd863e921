/*
 * Message about a coupon: coupon_name, coupon_sn and coupon_fee, several time strings,
 * read_status, msg_id, coupon_id and type, plus a full CouponBean in detail.
 */
package com.ixtarex.zmyd.bean;

public class HongBaoMessageBean  extends BaseBean {

    public  String coupon_name;
    public  String coupon_sn;
    public  String coupon_fee;
    public  String  get_time;
    public  String content;
    public  String  time;
    public  String  title;
    public  String  end_time;
    public  String  star_time;
    public  int  read_status;
    public  int    msg_id;
    /**
     * detail is a CouponBean, so name, serial and fee appear both here and inside it.
     */
    public CouponBean detail;
    public int coupon_id;
    public String type;
}
