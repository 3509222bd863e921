/*
 * Wraps a list of Res entries listing goods with a name, image, id, float price and shelf id. This
 * Res is a separate type from StoreShopBean.Res despite the shared name.
 */
package com.ixtarex.zmyd.bean;

import java.util.List;

public class StoreShopDetailsBean extends BaseBean {

	public List<Res> res;

	public class Res extends BaseBean{

		/** 产品名字*/
		public String goods_name;
		public String goods_thumb;
		/** 产品ID*/
		public int goods_id;
		public float shop_price;
		/** 货架ID ,0 用来标示 热卖 */
		public int shoppe_id;

	}
}
