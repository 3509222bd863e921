/*
 * Recursive category node with the same fields as AllTypeBean; child nests subcategories of this
 * same type.
 */
package com.ixtarex.zmyd.bean;

import java.util.List;

public class GoodsTypeOrStoreTypeBean  extends BaseBean {
    public int id;
    public String name;
    public int parent_id;
    public String thumb;
    public boolean isselect;
    public List<GoodsTypeOrStoreTypeBean> child;
}
