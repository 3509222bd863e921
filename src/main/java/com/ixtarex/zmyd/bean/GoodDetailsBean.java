/*
 * Full detail of one goods item: prices, stock, images, description lines, spec groups and
 * per-spec variants, level prices, store data and promotion data. The last two booleans are set on
 * the client, and Specs nest through child into a tree.
 */
package com.ixtarex.zmyd.bean;

import java.util.List;

public class GoodDetailsBean extends BaseBean {
    public int buy_count;
    public int from_order_data_id;
    public String share_link;
    public float return_price;
    public String upgrade_price;
    /**
     * goods_desc is a list of strings, not one block of text.
     */
    public List<String>  goods_desc;
    public   int stock;
    public float score;
    public int store_id;
    /**
     * Each image is a BannerBean, so it carries alt text and a url.
     */
    public List<BannerBean> goods_img;
    public float shop_price;
    public String intruduction;
    public int goods_id;
    public String min_price;
    public List<Specs> specs;
    public String goods_name;
    public String goods_thumb;
    /**
     * Each LevelPriceBean carries a discount, price, name and a current flag.
     */
    public List<LevelPriceBean> level_price;
    public String is_promote;
    public float org_price;
    public long promote_end_date;
    public String  store_name;
    public boolean open_specs;
    /**
     * Variants listed per spec combination, each with its own stock and its own productprice and
     * marketprice.
     */
    public List<SpecTime> spec_time;
    public String is_hot;
     public boolean canSeeStore;
     public boolean  has_auto_coupon;
    //以下是的是客户端本地字段或者未传入的字段
    public  boolean collect;
    public  boolean isFlag;
    /**
     * Its goods_id is a String although the outer goods_id is an int.
     */
    public class SpecTime  extends BaseBean{
        public String goods_id;
        public  String specs;
        public  String title;
        public  String id;
        public  int stock;
        public float productprice;
        public  float marketprice;
    }
    /**
     * Recursive: a spec group holds its options in child, which are themselves Specs.
     */
    public class Specs extends BaseBean{
        public String name;
        public int id; //规格组id
        public int parentid;  //规格组id
        public List<Specs> child; //规格
        public boolean isSelect=false;  //客户端保存规格是否选中
    }
}
