/*
 * Detail of one message: name, user_login, time, title, content, store_logo and an int id.
 */
package com.ixtarex.zmyd.bean;

public class MyMessageMeiLiDetailsBean extends BaseBean {
   public String name;
   public String user_login;
   public String time;
   public String content;
   public String title;
   public String store_logo;
    public int  id;
}
