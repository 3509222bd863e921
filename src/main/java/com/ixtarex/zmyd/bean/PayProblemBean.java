/*
 * Pairs a numeric id with question text, as fields only with no behavior.
 */
package com.ixtarex.zmyd.bean;

public class PayProblemBean extends BaseBean {
	
	public int id;
	public String question;	//问题描述

}
