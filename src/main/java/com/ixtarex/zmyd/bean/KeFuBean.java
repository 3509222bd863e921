/*
 * Holds shop_tel and a list of ServiceList entries, each with qq, wechat, store_name, logo,
 * code_number and a numeric store_id.
 */
package com.ixtarex.zmyd.bean;

import java.util.List;

public class KeFuBean         extends BaseBean{
    public  String shop_tel;
    public  List<ServiceList> service_list;
    public  class ServiceList extends BaseBean{
        public String  qq;
        public String  store_name;
        public String  logo;
        public String  code_number;
        public String  wechat;
        public int  store_id;
    }
}
