/*
 * Wraps a list of Res entries; each gives store and shelf ids, an image, a type name and a nested
 * StoreHomeBean.StoreInfoBean.
 */
package com.ixtarex.zmyd.bean;

import java.util.List;

public class StoreShopBean extends BaseBean {

	public List<Res> res;

	public class Res extends BaseBean{

		/** 店铺ID*/
		public int store_id;
		/** 货架ID*/
		public int shoppe_id;

		public String goods_thumb;

		public String type_name;

		/**
		 * StoreInfoBean is a non-static inner class of StoreHomeBean, so creating one directly
		 * needs a StoreHomeBean instance.
		 */
		public StoreHomeBean.StoreInfoBean store_info;

	}
}
