/*
 * Checkout data for one goods item: total, the item in list, the user's saved addresses, points,
 * user_money, coupon_limit, the usable coupons and shipping modes.
 */
package com.ixtarex.zmyd.bean;

import java.util.List;

public class ConFirmOrderGoodBean extends BaseBean {

    public float total;
    /**
     * This field is a single GoodsBean, not a list.
     */
    public GoodsBean list;
    public List<ManagerAddressBean> user_address;
    public float points;
    public float user_money;
    public float coupon_limit;
    public ConfirmOrderCouponBean coupon;
    public List<ShippingModes> shipping_modes;
    /**
     * The item being bought: chosen spec_name and spec_item, shop_price, stock and its store.
     */
    public class GoodsBean extends BaseBean{
        public String goods_thumb;
        public String spec_name;
        public String spec_item;
        public float shop_price;
        public String goods_name;
        public int goods_id;
        public int  store_id;
        public int stock;
        public String store_name;
    }
    /**
     * Shipping option with a string id and name; ConFirmOrderGoodsBean declares its own
     * ShippingModes of the same shape, and the two are separate types.
     */
    public class ShippingModes extends BaseBean{
        public String id;
        public String name;
    }
}
