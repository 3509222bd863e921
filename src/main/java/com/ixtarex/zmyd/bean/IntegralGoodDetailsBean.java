/*
 * Detail of one goods item: id, stock, buy_count, name, thumbnail, needjf as an int, intruduction
 * text and images.
 */
package com.ixtarex.zmyd.bean;

import java.util.List;

public class IntegralGoodDetailsBean extends BaseBean {
    public int id;
    public int  stock;
    public int buy_count;
    public String  goods_name;
    public String goods_thumb;
    public int  needjf;
    public String intruduction;
   /**
    * goods_img is a list of plain strings, unlike GoodDetailsBean's BannerBean list.
    */
   public List<String> goods_img;
}
