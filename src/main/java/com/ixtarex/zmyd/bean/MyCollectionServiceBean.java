/*
 * Favorited service entry with the same shape as MyCollectionGoodBean, but keyed by service_id and
 * carrying end_date without start_date.
 */
package com.ixtarex.zmyd.bean;

public class MyCollectionServiceBean extends BaseBean{

    public String on_sale;
    public long end_date;
    public String is_promote;
    public int service_id;
    public String goods_thumb;
    public String goods_name;
    public int favorites_id;
    public float shop_price;
    public float org_price;
}
