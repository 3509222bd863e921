/*
 * One refund application record: bank_name, code_number, refund_fee as a float, apply_time and an
 * integer status.
 */
package com.ixtarex.zmyd.bean;

public class ApplyForReFundHistoryBean extends BaseBean {
    public String bank_name;
    public String code_number;
    public float  refund_fee;
    public String apply_time;
    public int status;
}
