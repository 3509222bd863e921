/*
 * Holds a numeric store_id with its store_name, printable as JSON through BaseBean.
 */
package com.ixtarex.zmyd.bean;

public class AlertDialogSwitchBean extends BaseBean {
    public int  store_id;
    public String  store_name;
}
