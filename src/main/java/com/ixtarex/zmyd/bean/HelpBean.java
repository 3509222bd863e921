/*
 * Help article with a numeric id, a title, content and a url.
 */
package com.ixtarex.zmyd.bean;

public class HelpBean extends BaseBean {
    public int id;
    public String title;
    public String content;
    public String  url;
}
