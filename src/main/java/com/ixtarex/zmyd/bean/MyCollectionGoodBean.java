/*
 * Favorited goods entry: favorites_id, goods_id, name, thumbnail, shop_price and org_price,
 * is_promote and on_sale strings, and start_date and end_date as longs.
 */
package com.ixtarex.zmyd.bean;

public class MyCollectionGoodBean extends BaseBean {
    public float shop_price;
    public String  goods_name;
    public int goods_id;
    public int favorites_id;
    public String  goods_thumb;
    public long  start_date;
    public long end_date;
    public String is_promote;
    public String on_sale;
    public float org_price;
}
