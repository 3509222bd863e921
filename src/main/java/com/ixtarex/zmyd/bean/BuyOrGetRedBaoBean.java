/*
 * Holds an id and an order_sn, both as strings.
 */
package com.ixtarex.zmyd.bean;

public class BuyOrGetRedBaoBean extends BaseBean {
    public String id;
    public String order_sn;
}
