/*
 * Sort option: a display name, the orderby value string and an isselect flag.
 */
package com.ixtarex.zmyd.bean;

public class GoodsOrderByOrStoresOrderByBean extends BaseBean {
    public String name;
    public String orderby;
    public boolean isselect;
}
