/*
 * Holds version, download_url and force_update, all as strings; force_update is text, not a
 * boolean.
 */
package com.ixtarex.zmyd.bean;

public class AppUpDateBean extends BaseBean {
    public String version;
    public String download_url;
    public String force_update;
}
