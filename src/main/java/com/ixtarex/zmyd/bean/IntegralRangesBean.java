/*
 * Range entry with id, ceiling and floor, all strings, so the bounds must be parsed before
 * comparing.
 */
package com.ixtarex.zmyd.bean;

public class IntegralRangesBean  extends BaseBean{
    public String id;
    public String ceiling;
    public String floor;
}
