/*
 * Help category with name and id; child here is a boolean, not a list of subcategories.
 */
package com.ixtarex.zmyd.bean;

public class HelpTypeBean extends BaseBean {
    public String name;
    public int id;
    public boolean child;
}
