/*
 * Level price row with discount and price floats, a name and a current flag; GoodDetailsBean lists
 * these in level_price.
 */
package com.ixtarex.zmyd.bean;

public class LevelPriceBean extends  BaseBean {
    public float discount;
    public float price;
    public String name;
    public boolean current;
}
