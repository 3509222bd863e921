package com.ixtarex.zmyd.bean;

import java.util.List;

/**
 * Product order record: money fields are floats, and most statuses are strings.
 */
public class MyOrderBean extends BaseBean {
    /**
     * surplus and user_money both appear as floats next to pay_fee and order_amount.
     */
    public float surplus;  //余额
    public boolean  is_refund; //是否可以退款
    public float  pay_fee;   //第三方支付
    public String mobile;   //电话
    public String province_name;  //省名字
    public float points;       //用的积分
    public String add_time;     //下单时间
    public String order_status;  //订单状态
    public String city_name;  //市名字
    public String store_name;  //店名字
    public List<Goods> goods;  //商品
    public String zipcode;   //邮编
    /**
     * shipping_status and pay_status are strings, not booleans.
     */
    public String shipping_status;    //是否发货
    public String area_name;    //县名字
    public String accept_time;   //确认收货时间
    public String shipping_link;
    public String shipping_name;   ////快递
    public String shipping_time;   ///发货时间
    public int order_id;
    public String pay_name;   ///支付方式
    public String buyer_msg;   //买家留言
    public float user_money;   ///用的余额
    public float coupon_fee;  //优惠券
    public String   shipping_mode_name;   //配送方式
    public float  order_amount;   //实际支付金额
    public String consignee;    //收件人姓名
    public String   pay_time;      ///支付时间
    public  String sn;    //订单号
    public String pay_status;   //是否支付
    public  String address;   //地址
    public String shipping_sn;    //物流单号
    public String pay_code;
    /**
     * upgrade_from_order_id is an int; 0 is the default when unset.
     */
    public int  upgrade_from_order_id;  //要升级订单的id
    public int  store_id ;
    public String book_status;
    public String book_status_name;
    /**
     * userName is a list of OrderTeacher objects, not a string.
     */
    public List<OrderTeacher> userName;
    /**
     * books holds several bookings for one order.
     */
    public List<MarkBookBean>   books;  //多次预约

    /**
     * can_book, evalutaion and is_evalutaion are booleans that default to false.
     */
    public boolean   can_book;   //是否能预约过期
    public boolean   evalutaion; //是否能评论
    public boolean   is_evalutaion; //是否评论
    /**
     * status is a string, separate from order_status.
     */
    public String  status;           //订单状态值
    public String service_name;
    //一次预约多次  客户端加字段
    public class  MarkBookBean extends BaseBean{
        public String status; //工单状态
        public String book_time;  //预约时间
        public String artificer_name;   //美丽顾问名
        public String artificer_id;   //美丽顾问ID
        public String  book_pass;
        public String   the_time;   //失效时间
        public String  type;
        public String add_time;
        public String id;
        public String user_id;
        public String order_id;
        /**
         * confirm_lock is a string flag.
         */
        public String confirm_lock;  //是否已经确认
        public String finsh_time;   //服务完成时间
        /**
         * evalutaion is a string here and has_evalutaion is a boolean; both exist.
         */
        public String evalutaion; //是否评论
        public String evalutaion_time;   ///评论时间

        public boolean has_evalutaion;
        /**
         * giveUp and give_up in Goods are spelled differently.
         */
        public boolean giveUp;
        public String giveup_evalutaion;
        
    }
    /**
     * id is an int, unlike the string ids in MarkBookBean.
     */
    public class OrderTeacher extends BaseBean{
       public  String  user_nickname;
       public  int  id ;
    }
    /**
     * Pair of store and goods ids that upgrade_goods refers to.
     */
    public  class  UpgradeGoods  extends BaseBean{
        public int store_id;
        public int goods_id;
    }
    /**
     * Goods uses int is_promote and level, while OrderMark in MyOrderMyServiceBean uses strings
     * for them.
     */
    public  class  Goods extends BaseBean{
        public int is_promote;  //是否活动
        public int od_id;
        public String   goods_name; //名称
        public String    goods_thumb; //图片
        public String    spec_item_id; ///规格 id
        public float  orig_price;   ///原价
        public String   spec_item_title; //规格
        public int  level;       //等级
        public float   price;  ///价格
        public int  number;  //数量
        /**
         * back_id is a string, while is_back is an int where 0 means no.
         */
        public String  back_id;   //是否退货中
        public int  is_back;  //是否申请退货 0 为否
        public boolean  give_up;
        public boolean use_specs;   //是否用规格

        public boolean can_upgrade;   //true  可以升级  false  不可以升级
        /**
         * 0 means no upgrade; it sits next to the can_upgrade boolean and the upgrade_goods list.
         */
        public int   upgrade_goods_count;  //待升级商品个数   0 不升级
        public List<UpgradeGoods>   upgrade_goods; //串组
        public int goods_id;
    }
}
