/*
 * Holds seven string fields, appid, noncestr, sign, pack, partnerid, prepayid and timestamp, with
 * timestamp kept as text.
 */
package com.ixtarex.zmyd.bean;

public class WXPayBean extends BaseBean {

	public String appid;
	public String noncestr;
	public String sign;
	public String pack;
	public String partnerid;
	public String prepayid;
	public String timestamp;
}
