/*
 * Home screen data: slide lists top, top2, top3, banner and shoppe, an adstart entry, and
 * recommended goods, services, stores and rec entries, with background strings alongside. Goods
 * and service recommendations each also have an _ext list of the same item type. Each kind of list
 * item is its own nested class.
 */
package com.ixtarex.zmyd.bean;

import java.util.List;

public class HomeBean extends BaseBean {
    public String item;
    public List<Top> top;
    public List<Top2> top2;
    public List<Top3> top3;
    public Adstart adstart;
    public String  recommend_rec_text;
    public String   recommend_goods_bg;
    public List<RecommendGoods>   recommend_goods;
    /**
     * Shares the RecommendGoods type with recommend_goods, so both lists hold items of the same
     * shape.
     */
    public List<RecommendGoods>   recommend_goods_ext;
    public String   recommend_service_bg;
    public List<RecommendService>   recommend_service;
    /**
     * Shares the RecommendService type with recommend_service.
     */
    public List<RecommendService>   recommend_service_ext;
    public String   recommend_store_bg;
    public List<RecommendStores>   recommend_store;
    public List<RecommendRes>   recommend_rec;
    public List<Shoppe> shoppe;
    public List<Banner> banner;
    /**
     * store_id is a single top-level int, not part of any list.
     */
    public int store_id;
    public  class Shoppe extends BaseBean{
        public String slide_pic;
        public String slide_name;
        public int ids;
        /**
         * storemain nests a StoreHomeBean.StoreInfoBean next to the slide fields and collect flag.
         */
        public StoreHomeBean.StoreInfoBean storemain;
        public boolean collect;
    }
    /**
     * Banner slide: ids and ids_2 are two int references, type an int with a type_name string,
     * slide_url a link.
     */
    public  class Banner extends BaseBean{
        public int ids;
        public String slide_pic;
        public int ids_2;
        public int type;
        public String slide_url;
        public String type_name;
    }
    public  class RecommendRes extends BaseBean{
        public int ids;
        public String slide_pic;
        public String slide_name;
        public String technicianname;
    }
    public  class RecommendStores extends BaseBean{
        public int ids;
        public String slide_pic;
    }
    public  class RecommendService extends BaseBean{
        /**
         * Priced with uniform_price, while RecommendGoods uses shop_price.
         */
        public float uniform_price;
        public String goods_thumb;
        public int service_id;
        public String goods_name;
    }
    public  class RecommendGoods  extends BaseBean{
        public int goods_id;
        public String goods_name;
        public  float shop_price;
        public String goods_thumb;
    }


    /**
     * The only nested class here that does not extend BaseBean, so its toString gives the default
     * Object text rather than JSON.
     */
    public  class Adstart {
        public  String  slide_pic;
    }
    /**
     * Top3, Top2 and Top build on each other: Top2 adds ids_2 to Top3's fields, and Top adds
     * listorder to Top2's.
     */
    public  class Top3  extends BaseBean{
        public int ids; public String slide_pic; public  String slide_url;public  int type;
    }
    public  class Top2 extends BaseBean{
        public int ids; public String slide_pic;  public int ids_2; public  String slide_url;public  int type;
    }
    public  class Top extends BaseBean{
        public int ids; public String slide_pic;  public int ids_2;public  String slide_url;public  int type;public  int listorder;
    }

}
