/*
 * Wraps the user's address list under user_address, made of ManagerAddressBean entries.
 */
package com.ixtarex.zmyd.bean;

import java.util.List;

public class IntegralAddressBean   extends  BaseBean{
    public List<ManagerAddressBean> user_address;
}
