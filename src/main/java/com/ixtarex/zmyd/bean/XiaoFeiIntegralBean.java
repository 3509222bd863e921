/*
 * Holds a Consumeintl summary with score, cut and pay_score, plus a list of Res items with an id,
 * needjf, a name and a thumbnail. score, cut, pay_score and needjf are strings, so they have to be
 * parsed before any arithmetic.
 */
package com.ixtarex.zmyd.bean;

import java.util.List;

public class XiaoFeiIntegralBean extends BaseBean {

	public Consumeintl consumeintl;
	public List<Res> res;

	public class Consumeintl extends BaseBean {

		public String score;
		public String cut;
		public String pay_score;
	}

	public class Res extends BaseBean {

		public int id;
		public String needjf;
		public String goods_name;
		public String goods_thumb;
		
	}
}
