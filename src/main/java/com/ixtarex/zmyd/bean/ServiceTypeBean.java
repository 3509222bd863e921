package com.ixtarex.zmyd.bean;

/**
 * Does not extend BaseBean, unlike the other beans.
 */
public class ServiceTypeBean {

	public String name;	//	名字
	/**
	 * Only 1 to 4 are listed values.
	 */
	public int service_type ;//	等级 枚举值：1中级服务、2高级服务、3大师服务、4超能服务
	public boolean isselect;	//是否选中
}
