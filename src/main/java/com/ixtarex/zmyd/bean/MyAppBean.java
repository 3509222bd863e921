/*
 * Holds a single state string.
 */
package com.ixtarex.zmyd.bean;

public class MyAppBean  extends BaseBean {
    public String state;
}
