/*
 * Groups checkout coupons into three lists, common, goods and store_common, all sharing the
 * CouponList entry type; ConFirmOrderGoodBean and ConFirmOrderServiceBean embed it as coupon.
 */
package com.ixtarex.zmyd.bean;

import java.util.List;

public class ConfirmOrderCouponBean extends BaseBean {
    public List<CouponList> common;
    public List<CouponList> goods;
    public List<CouponList> store_common;
    
    /**
     * One coupon: coupon_fee and old_buy_fee as floats, star_time and end_time as strings, a
     * numeric coupon_id.
     */
    public class CouponList extends BaseBean{
        public String title;
        public String use_type;
        public float coupon_fee;
        public String end_time;
        public String star_time;
        public String conpon_desc;
        public String coupon_name;
        public int coupon_id;
        public String thumb;
        public float old_buy_fee;

    }
}
