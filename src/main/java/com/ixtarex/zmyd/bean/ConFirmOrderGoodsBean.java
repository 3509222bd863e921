/*
 * Checkout data for a multi-store cart: total, points and user_money, goods grouped per store
 * under list, saved addresses and shipping modes.
 */
package com.ixtarex.zmyd.bean;

import java.util.List;

public class ConFirmOrderGoodsBean extends BaseBean {
    
    public float total;
    public float points;
    public List<StoreBean> list;
    public List<ManagerAddressBean> user_address;
    public List<ShippingModes> shipping_modes;
    public float user_money;
    /**
     * One store's group of cart lines, with its logo, store_name and int store_id.
     */
    public class StoreBean extends BaseBean{
            public List<GoodsBean> goods_list;
            public String logo;
            public String store_name;
            public int  store_id;
            /**
             * Distinct from ConFirmOrderGoodBean.GoodsBean because it is nested here; each line
             * adds a quantity in number and its cart_id.
             */
            public class GoodsBean extends BaseBean{
                    public String goods_thumb;
                    public float shop_price;
                    public String goods_name;
                    public int number;
                    public String spec_name;
                    public String spec_item;
                    public int cart_id;
                    public int goods_id;
            }
    }
    /**
     * Same fields as ConFirmOrderGoodBean.ShippingModes, but a separate type, so values cannot be
     * passed between the two.
     */
    public class ShippingModes extends BaseBean{
        public String id;
        public String name;
    }

}
