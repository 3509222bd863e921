/*
 * Service order summary: status codes, order_amount, os_id and os_sn, service thumbnail, name,
 * price, spec and time, with purchased lines in goods and bookings in book.
 */
package com.ixtarex.zmyd.bean;

import java.util.List;

public class MyOrderMyServiceBean extends BaseBean {
    /**
     * status, book_status and order_type are separate int codes.
     */
    public int  status;
    public float   order_amount;
    public int   book_status;
    public int order_type;
    public int  os_id;
    public String  os_sn;
    public String  service_thumb;
    public String  service_name;
    public float  orig_price;
    public String spec_item_title;  //规格
    public int   is_promote;
   /**
    * goods holds OrderMark entries, while book holds OrderService entries.
    */
   public List<OrderMark> goods;
   public List<OrderService> book;  //订单预约
    public int service_id;   //服务id
    public boolean has_evalutaion;  //是否已评论
    public String service_time;
    /**
     * Booking entry: an int status, time strings, artificer_name, book_pass, and the
     * has_evalutaion and giveUp flags.
     */
    public class  OrderService  extends BaseBean{
       public int  status;   //订单状态
       public String  book_time;  //预约时间
       public String  artificer_name;   //美丽顾问名
       public String  book_pass;
       public String   the_time;   //失效时间
        public boolean has_evalutaion;
        public boolean giveUp;
        public String finsh_time;   //完成时间
        public String evalutaion_time;   //评论时间
        public String evalutaion;
    }
    /**
     * OrderMark types level, number, price, orig_price, goods_id and is_promote as strings, unlike
     * MyOrderBean.Goods where they are numbers, so they must be parsed before arithmetic.
     */
    public class OrderMark extends BaseBean{
        public String   goods_name;
        public String    goods_thumb;
        public String    spec_item_id; ///规格 id
        public String level;       //等级
        public String  number;  //数量
        public String  back_id;   //是否退货中
        public int  is_back;  //是否申请退货 0 为否
        public boolean   give_up;
        public boolean use_specs;   //是否用规格
        public  String orig_price;   ///原价
        public  String price; ///价格
        public  String   spec_item_title; //规格
        public  String   goods_id; //id
        public String  is_promote;  //是否活动
    }
}
