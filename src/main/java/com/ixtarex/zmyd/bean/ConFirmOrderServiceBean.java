/*
 * Checkout data for a service: the service under list, the ordering user, points, user_money,
 * coupon_limit, the usable coupons and total.
 */
package com.ixtarex.zmyd.bean;

public class ConFirmOrderServiceBean extends BaseBean {
    public OrderService list;
    public float points;
    public ConfirmOrderCouponBean coupon;
    public float coupon_limit;
    public OrderUser user;
    public float user_money;
    public float total;
    /**
     * This spec_name is a separate field from OrderService.spec_name; the two are filled
     * independently.
     */
    public String spec_name;

    public class OrderService extends BaseBean{
        public String goods_name;
        public int service_id;
        public float service_price;
        public String goods_thumb;
        /**
         * store_id is a String here, whereas ConFirmOrderGoodBean and ConFirmOrderGoodsBean type
         * it as an int.
         */
        public String store_id;
        public String store_name;
        public String logo;
        public String service_time;
        public String spec_name;
        public String spec_item;
    }
    public class OrderUser extends BaseBean{
        public String user_nickname;
        public String user_login;
    }
}
