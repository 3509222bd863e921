/*
 * Holds one entry each for three message kinds: tip and coupon_msg share MessageContent, while
 * reply uses MessageContentReply, whose title and time fields carry a reply_ prefix.
 */
package com.ixtarex.zmyd.bean;

public class GetMessageContentBean extends BaseBean {
    public MessageContent tip;
    public MessageContentReply reply;
    public MessageContent coupon_msg;
   public class MessageContent extends BaseBean{
        public String title;
        public String time;
        public String content;
    }
 public    class MessageContentReply extends BaseBean{
        public String reply_title;
        public String content;
        public String reply_time;
    }
}
