/*
 * Wraps a single string field, str, which BaseBean's toString emits as JSON.
 */
package com.ixtarex.zmyd.bean;

public class AliPayBean extends BaseBean {
    public String str;
}
