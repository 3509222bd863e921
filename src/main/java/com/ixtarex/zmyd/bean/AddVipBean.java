/*
 * Data holder pairing an img string with a link string; toString renders both as JSON.
 */
package com.ixtarex.zmyd.bean;

public class AddVipBean extends BaseBean {
    public String img;
    public String link;
}
