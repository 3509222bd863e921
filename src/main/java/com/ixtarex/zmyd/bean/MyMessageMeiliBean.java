/*
 * Same fields as MyMessageMeiLiDetailsBean, but uses mid instead of id and adds read_status.
 */
package com.ixtarex.zmyd.bean;

public class MyMessageMeiliBean  extends BaseBean {
    public  String name;
    public  String user_login;
    public  String title;
    public  String content;
    public   int    mid;
    public  int    read_status;
    public  String    time;
    public String store_logo;

}
