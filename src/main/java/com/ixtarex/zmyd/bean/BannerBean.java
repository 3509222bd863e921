/*
 * Entry with alt text and a url; GoodDetailsBean reuses it for goods_img.
 */
package com.ixtarex.zmyd.bean;

public class BannerBean extends BaseBean {
    public String alt;
    public String url;
}
