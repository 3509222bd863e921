/*
 * Groups cities under one letter; list holds Citys entries, each with a name and a numeric id.
 */
package com.ixtarex.zmyd.bean;

import java.util.List;

public class CityBean extends BaseBean {
   public String  letter;
   public List<Citys> list;
    public class  Citys extends  BaseBean{
        public String name;
        public int id;
    }
}
