/*
 * Group page data: one Groups header with image, name, group_amount as a string and intro, plus a
 * list of Communitys posts.
 */
package com.ixtarex.zmyd.bean;

import java.util.List;

public class GroupMainBean extends BaseBean {
    public Groups groups;
    public List<Communitys> communitys;
    public class  Groups extends BaseBean{
        public String group_img;
        public String group_name;
        public String group_amount;
        public String group_intro;
    }
    /**
     * One post: type, addtime, author nickname, imgs list, content and title, like_num with
     * like_status, cid and uid, and a count.
     */
    public class Communitys extends BaseBean{
        public int  type;
        public String addtime;
        public String user_nickname;
        public int like_status;
        public List<String> imgs;
        public int cid;
        public int uid;
        public String content;
        public int like_num;
        public String title;
        public int count;
    }
}
