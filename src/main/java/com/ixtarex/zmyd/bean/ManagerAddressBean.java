/*
 * Saved address: id, is_default as a string, contact name, zip_code, mobile and street address.
 * Province, city and area are each an int paired with a matching _name string.
 */
package com.ixtarex.zmyd.bean;

public class ManagerAddressBean extends BaseBean {
    public int id;
    public String is_default;
    public String name;
    public String zip_code;
    public String mobile;
    public String address;
    public int province;
    public String province_name;
    public int city;
    public String city_name;
    public int area;
    public String area_name;
}
