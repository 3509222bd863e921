/*
 * Holds one post with its share link and a list of Review replies. Posts carries the author,
 * group, counters and an image list, and Review carries the reply text, its author and ids. Both
 * are non-static inner classes.
 */
package com.ixtarex.zmyd.bean;

import java.util.List;

public class TieZhiDetailsBean extends BaseBean {

	public String share_link;
	public Posts posts;
	public List<Review> review;

	public class Posts extends BaseBean{

		public String content;
		public int type;
		public String avatar;
		public int gid;
		public String addtime;
		public int count;
		public int like_num;
		/**
		 * like_status is an int and defaults to 0.
		 */
		public int like_status;
		public int uid;
		public int cid;
		public String user_nickname;
		public String title;
		//图片
		public List<String> imgs;
	}

	public class Review extends BaseBean{

		public String content;
		public int comreid;
		public String user_nickname;
		public String user_name;
		public int uid;
		public int id;
		public String addtime;

	}
}
