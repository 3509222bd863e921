/*
 * Service order detail: order_amount, ids, status, service info, spec, upgrade data and a refund
 * record in order_back.
 */
package com.ixtarex.zmyd.bean;

import java.util.List;

public class MyOrderServiceBean extends BaseBean {
    public float   order_amount;
    public int os_id;
    public int user_id;
    public int  status;
    public String    os_sn;
    public int service_id;
    public int  is_promote;
    public  boolean can_upgrade;  //true可以升级 false不能升级
    /**
     * order_back holds the refund record as an OrderBack.
     */
    public OrderBack order_back;
    public String    service_thumb;
    public String    service_name;
    public String   spec_item_title;
    public String   service_type;
    public float   orig_price;
    public boolean has_evalutaion;
    public String    service_time;
    public int       upgrade_service_count;  //待升级服务个数   0 不升级
    /**
     * Each UpgradeService names a store_id and service_id.
     */
    public List<UpgradeService>   upgrade_services; //串组
    public int store_id;
    /**
     * from_os_id is a String, while os_id is an int.
     */
    public String from_os_id;

    public class UpgradeService extends BaseBean{
        public int  store_id;
        public int  service_id;
    }
    /**
     * Refund record: back_fee, refund_points, refund_surplus, back_id and status as strings, and
     * os_id, service_id and spec_item_id also as strings, unlike the int ids of the outer bean.
     */
    public class OrderBack  extends BaseBean{
        public String refund_points;  //积分回退
        public String  back_fee; //退款金额
        public String  back_id; //退款流水号
        public String  status; //退款状态
        public String  refund_surplus; //余额回退

        public String os_id;
        public String service_id;
        public String spec_item_id;
    }
}
