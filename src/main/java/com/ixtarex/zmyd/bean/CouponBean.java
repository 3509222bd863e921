/*
 * Full coupon record: name, serial, fee, status, validity dates, issuing store and sale fields
 * such as buy_fee and the linked goods; HongBaoMessageBean embeds one as detail.
 */
package com.ixtarex.zmyd.bean;

public class CouponBean extends BaseBean {
    public String coupon_name;
    public String coupon_sn;
    /**
     * coupon_fee is a String, while buy_fee, old_buy_fee and goods_price are floats, so it must be
     * parsed before arithmetic with them.
     */
    public String coupon_fee;
    public String coupon_status;
    public String conpon_desc; /// 描述
    public String share_link; //分享链接
    public String end_time;
    public String star_time;
    public String use_type;/// 是否是平台优惠券
    public String store_logo;
    public String store_name;
    public int from_store_id;
    public int id;
    public String logo;
    public boolean is_free;
    public  String shar_logo;
    public  String thumb;
    public  int buy_type;
    public  float buy_fee;
    public   float old_buy_fee;
    public  float goods_price;
    public  int goods_id  ;
    //补充标题
    public String title;
    public boolean is_sale;
}
