/*
 * Models a cart as a list of stores, each with its own goods, plus an overall float total and an
 * int count, all public with no logic. Both store and goods levels have an isSelect flag. Nothing
 * here keeps those flags, total or count in step, so code that changes one has to update the
 * others.
 */
package com.ixtarex.zmyd.bean;

import java.util.List;

public class ShoppingCarSelectBean extends BaseBean {

	public float total;
	public int count;//总商品数量，一个商品 qty
	public List<ShoppingCarStoresSelectBean> list;

	public class ShoppingCarStoresSelectBean extends BaseBean{
		
		public int store_id;
		public String store_name;
		public String logo;
		/**
		 * isSelect defaults to false, so a newly built store entry starts unselected.
		 */
		public boolean isSelect;

		public List<ShoppingCarGoodsSelectBean> list;

		public class ShoppingCarGoodsSelectBean extends BaseBean{
			public int goods_id;
			public String goods_name;
			public String goods_thumb;
			public float shop_price;
			public int number;
			public String spec_name;
			public String spec_item_id;
			public int cart_id;
			public boolean on_sale;
			public boolean isSelect;
		}
	}


}
