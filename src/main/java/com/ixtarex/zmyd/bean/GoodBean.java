/*
 * Goods list item: thumbnail, name, shop_price and org_price, is_promote and is_hot as strings,
 * and a min_price string.
 */
package com.ixtarex.zmyd.bean;

public class GoodBean extends BaseBean {
    public String is_promote;
    public String is_hot;
    public String goods_thumb;
    public String goods_name;
    public float shop_price;
    public int goods_id;
    public String min_price;
    public float org_price;
    /**
     * end_date is a long number rather than a date string.
     */
    public long end_date;
    public boolean  has_auto_coupon;//是否有自动领取的优惠券
}
