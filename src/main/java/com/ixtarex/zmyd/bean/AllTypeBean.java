/*
 * Recursive category node: each entry carries id, name, thumb and parent_id, and nests its
 * children as further AllTypeBean objects in child.
 */
package com.ixtarex.zmyd.bean;

import java.util.List;

public class AllTypeBean extends BaseBean {
    public int id;
    public String name;
    public String thumb;
    public int parent_id;
    public boolean isselect;
    public List<AllTypeBean> child;
}
