/*
 * One order record: sn, add_time, status codes, consignee and address parts, goods name, thumbnail
 * and num, shipping details and times, and numeric ids.
 */
package com.ixtarex.zmyd.bean;

public class IntegralOrderBean extends BaseBean {
   public  String  sn;
   public  String  add_time;
   /**
    * status and shipping_status are separate int codes.
    */
   public  int  status;
   public  String   consignee;
   public  String   zipcode;
   /**
    * province, city and area are strings here, whereas ManagerAddressBean holds them as ints with
    * separate _name strings.
    */
   public  String  province;
   public  String  city;
   public  String  area;
   public  String address;
   public  String  mobile;
   /**
    * goods_amount is a String, not a number.
    */
   public  String goods_amount;
   public   String   goods_name;
   public   String   goods_thumb;
   public   int   num;
   public   String   shipping_sn;
   public   String  shipping_name;
   public   String   accept_time;
   public   String  shipping_link;
   public   String  shipping_time;
   public int  id;
   public String   finsh_time;
    public String  note;
    public int shipping_status;
    public int  gift_integral;
    public  int integeralid;
}
