/*
 * Holds rebates_fee as a double, plus Info entries that pair an order_sn with a msg string.
 */
package com.ixtarex.zmyd.bean;

import java.util.List;

public class IntegralMingXiBean  extends BaseBean{
   public double  rebates_fee;
   public List<Info>  info;
    public class  Info extends BaseBean{
        public String order_sn;
        public String  msg;
    }
}
