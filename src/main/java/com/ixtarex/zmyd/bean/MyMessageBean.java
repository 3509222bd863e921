/*
 * One message: user_login, user_image, title, content, reply_time and id, with its replies in
 * replys.
 */
package com.ixtarex.zmyd.bean;

import java.util.List;

public class MyMessageBean extends BaseBean {
   public  String     user_login;
   public  String     title;
   public  String       content;
   public  String     reply_time;
   public  int        id;
   public String user_image;

   public List<KeFuMessage> replys; //客服信息

    /**
     * Each reply carries its own user_login, id, content, logo and solve_time.
     */
    public class KeFuMessage  extends BaseBean{
        public  String user_login;
        public  int id;
        public  String content;
        public  String logo;
        public  String solve_time;
    }
}
