/*
 * Carries a single name string; toString prints it as JSON.
 */
package com.ixtarex.zmyd.bean;

public class ComplaintsBean extends BaseBean {
    public String name;
}
