/*
 * Favorited store entry: favorites_id, store_id, store_name, logo, owner_name, code_number and
 * is_close as a string.
 */
package com.ixtarex.zmyd.bean;

public class MyCollectionStoreBean extends BaseBean {
    public String logo;
    public String owner_name;
    public String is_close;
    public String code_number;
    public int store_id;
    public String store_name;
    public int  favorites_id;
}
