/*
 * Five float totals: allintegral, deductionintegral, addintegral, canintegral and min_withdrawals.
 */
package com.ixtarex.zmyd.bean;

public class JiangLiIntegralBean extends BaseBean {
    public float  allintegral;
    public float  deductionintegral;
    public float  addintegral;
    public float  canintegral;
    public float  min_withdrawals;
}
