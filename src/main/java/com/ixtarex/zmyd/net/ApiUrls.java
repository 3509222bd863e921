/*
 * Holds the server endpoints as relative paths, plus the base URL they are joined to. Each path is
 * an index.php query string built from g, m and a parameters. buildUrl puts baseUrl in front of a
 * path and logs the result. baseUrl itself is read once, when the class loads, from the
 * zmyd.baseUrl system property with a default.
 */
package com.ixtarex.zmyd.net;

import com.ixtarex.zmyd.unit.Logger;

public class ApiUrls {

    /**
     * The paths have no leading slash, so they only form a full URL after buildUrl puts them
     * behind baseUrl, which ends in a slash. This path and the five after it all use g=App and
     * m=User and differ only in a.
     */
    public static final String acceptScoreOrder = "index.php?g=App&m=User&a=accept_score_order";

    public static final String refundInfo = "index.php?g=App&m=User&a=refund_info";

    public static final String serviceRefundInfo = "index.php?g=App&m=User&a=service_refund_info";

    public static final String setBackShipping = "index.php?g=App&m=User&a=set_back_shipping";

    public static final String scoreOrderInfo = "index.php?g=App&m=User&a=score_order_info";

    public static final String goodsServiceBooked = "index.php?g=App&m=User&a=goodsServiceBooked";

    /**
     * Parameter values are used exactly as written, and their case varies between entries, as with
     * g=app here against g=App above. Nothing normalises them.
     */
    public static final String communityRelease = "index.php?g=app&m=Community&a=release";

    public static final String upay = "index.php?g=App&m=Pay&a=upay";

    public static final String userCancel = "index.php?g=App&m=User&a=cancel";

    /**
     * Uses m=user in lower case, unlike the m=User entries around it.
     */
    public static final String updatePayPassword = "index.php?g=App&m=user&a=update_paypassword";

    public static final String communityApply = "index.php?g=app&m=Community&a=apply";

    public static final String complaintsPage = "index.php?g=app&m=User&a=complaintsPage";

    public static final String complaints = "index.php?g=app&m=User&a=complaints";

    public static final String replyList = "index.php?g=app&m=User&a=replyList";

    public static final String moneyRefund = "index.php?g=App&m=User&a=money_refund";

    public static final String moneyRefundHistory = "index.php?g=App&m=User&a=money_refund_history";

    /**
     * Shares g=App and m=Search with searchUpgradeGoods, searchGoods and the other search paths.
     */
    public static final String searchUpgradeService = "index.php?g=App&m=Search&a=search_upgrade_service";

    public static final String exchangeGoodsCheck = "index.php?g=App&m=Integral&a=exchange_goods_check";

    public static final String refundOrder = "index.php?g=App&m=User&a=refund_order";

    public static final String toRefund = "index.php?g=App&m=User&a=to_refund";
    
    public static final String serviceRefundOrder = "index.php?g=App&m=User&a=service_refund_order";

    public static final String searchUpgradeGoods = "index.php?g=App&m=Search&a=search_upgrade_goods";

    public static final String serviceToRefund = "index.php?g=App&m=User&a=service_to_refund";

    /**
     * One of three paths that use neither g=App nor g=app; this one has g=Portal and m=Sms.
     */
    public static final String sendSms = "index.php?g=Portal&m=Sms&a=send_Sms";

    /**
     * Names no a parameter, so the query ends at m=Login. logout and checkLogin reuse the same g
     * and m with their own a values.
     */
    public static final String login = "index.php?g=App&m=Login";

    public static final String firstMessage = "index.php?g=app&m=User&a=get_first_msg";

    public static final String logout = "index.php?g=App&m=Login&a=logout";

    /**
     * Like login, region, coupon and help, this path carries only g and m.
     */
    public static final String home = "index.php?g=App&m=Home";

    public static final String searchGoods = "index.php?g=App&m=Search&a=search_goods";

    public static final String goodsType = "index.php?g=App&m=Goods&a=goods_type";

    public static final String goodsShow = "index.php?g=App&m=Goods&a=show";

    public static final String collectGoods = "index.php?g=App&m=User&a=collect_goods";

    /**
     * cart through checkout share g=App and m=Order and differ only in a.
     */
    public static final String cart = "index.php?g=App&m=Order&a=cart";

    public static final String addToCart = "index.php?g=App&m=Order&a=add_car";

    public static final String deleteCart = "index.php?g=App&m=Order&a=del_cart";

    public static final String checkout = "index.php?g=App&m=Order&a=checkout";

    public static final String region = "index.php?g=App&m=Region";

    public static final String addressList = "index.php?g=App&m=Order&a=address_list";

    public static final String addAddress = "index.php?g=App&m=Order&a=add_new_address";

    public static final String deleteAddress = "index.php?g=App&m=Order&a=del_address";

    public static final String setDefaultAddress = "index.php?g=App&m=Order&a=set_default";

    public static final String orderDone = "index.php?g=App&m=Order&a=order_done";

    /**
     * Differs from the App paths in both g and m, and adds ajax=1 as a fourth parameter. register
     * follows the same shape in lower case.
     */
    public static final String resetPassword = "index.php?g=User&m=Ajax&a=resetpass&ajax=1";

    public static final String storeMenu = "index.php?g=App&m=Store&a=store_menu";

    /**
     * Entries from here to orderList all share g=App and m=User.
     */
    public static final String collectStore = "index.php?g=App&m=User&a=collect_store";

    public static final String deleteCollect = "index.php?g=App&m=User&a=delect_collect";

    public static final String searchHistory = "index.php?g=App&m=User&a=search_history";

    public static final String deleteSearchHistory = "index.php?g=App&m=User&a=delect_search_history";

    public static final String userInfo = "index.php?g=App&m=User&a=user_info";

    public static final String updateAvatar = "index.php?g=App&m=User&a=update_ava";

    public static final String updateInfo = "index.php?g=App&m=User&a=update_info";

    public static final String orderList = "index.php?g=App&m=User&a=order_list";

    public static final String collectList = "index.php?g=App&m=User&a=collect_list";

    public static final String searchStore = "index.php?g=App&m=Search&a=search_store";

    public static final String storeCategory = "index.php?g=App&m=Search&a=store_cat";

    public static final String updatePassword = "index.php?g=App&m=User&a=update_pass";

    /**
     * recharge and rechargeLog use m=user in lower case.
     */
    public static final String recharge = "index.php?g=App&m=user&a=recharge";

    public static final String rechargeLog = "index.php?g=App&m=user&a=get_recharge_log";

    public static final String searchTechnician = "index.php?g=App&m=Search&a=search_technician";

    public static final String confirmReceiving = "index.php?g=App&m=User&a=receiving";

    public static final String orderComment = "index.php?g=App&m=User&a=order_comenet";

    public static final String orderInfo = "index.php?g=App&m=User&a=order_info";

    public static final String checkBuyNow = "index.php?g=App&m=Order&a=check_buynow";

    public static final String buyNow = "index.php?g=App&m=Order&a=buynow";

    public static final String articleCategory = "index.php?g=App&m=Article&a=artcle_cat";

    public static final String articleList = "index.php?g=App&m=Article&a=artcle_list";

    public static final String city = "index.php?g=App&m=Home&a=city";

    public static final String searchCity = "index.php?g=App&m=Home&a=search_city";

    public static final String balance = "index.php?g=App&m=Pay&a=balance";

    public static final String searchItem = "index.php?g=App&m=Search&a=search_item";

    /**
     * Carries no a value; getCoupon and giveCoupon below add their own a to the same g and m.
     */
    public static final String coupon = "index.php?g=App&m=Coupon";

    public static final String getCoupon = "index.php?g=App&m=Coupon&a=get_coupon";

    public static final String giveCoupon = "index.php?g=App&m=Coupon&a=give_coupon";

    public static final String payQuestion = "index.php?g=App&m=user&a=pay_question";

    public static final String beckonedFriend = "index.php?g=App&m=User&a=beckoned_f";

    /**
     * Read from the zmyd.baseUrl system property when ApiUrls is first loaded, so the property
     * must be set before then; a later change has no effect. The trailing slash matters: joined
     * with home, it gives the default base followed directly by index.php?g=App&m=Home. A value
     * without the slash would run host and path together.
     */
    public static final String baseUrl = System.getProperty("zmyd.baseUrl", "https://api.example/");

    /**
     * Uses m=integral in lower case, while the other Integral entries capitalise it.
     */
    public static final String integralRanges = "index.php?g=App&m=integral&a=get_integral_ranges";

    public static final String integralDetail = "index.php?g=App&m=Integral&a=integralparticular";

    public static final String integralRecord = "index.php?g=App&m=Integral&a=txrecord";

    public static final String applyExchange = "index.php?g=App&m=Integral&a=applyexchange";

    public static final String addBankCard = "index.php?g=App&m=Integral&a=addbankcard";

    public static final String technicianInfo = "index.php?g=App&m=Store&a=technician_info";

    /**
     * The Shoppe pair shares g and m and differs only in a.
     */
    public static final String shoppeList = "index.php?g=App&m=Shoppe&a=shoppelist";

    public static final String shoppeDetail = "index.php?g=App&m=Shoppe&a=shoppeparticulars";

    public static final String scoreList="index.php?g=App&m=Integral&a=score_list";

    public static final String bookScore="index.php?g=App&m=User&a=book_score";

    public static final String getNoScoreBook="index.php?g=App&m=User&a=get_no_score_book";

    public static final String communityIndex = "index.php?g=app&m=Community&a=index";

    public static final String postsList = "index.php?g=app&m=Community&a=postsList";

    public static final String couponMessage = "index.php?g=app&m=User&a=coupon_msg";

    public static final String setMessageFlag = "index.php?g=app&m=User&a=set_msg_flag";

    public static final String integralGoods = "index.php?g=App&m=Integral&a=intergral_goods";

    public static final String exchangeGoods = "index.php?g=App&m=Integral&a=exchange_goods";

    /**
     * wxPay and aliPay share m=Pay with upay and balance.
     */
    public static final String wxPay = "index.php?g=App&m=Pay&a=wx_pay";

    public static final String aliPay = "index.php?g=App&m=Pay&a=ali_pay";

    /**
     * Uses m=CouponCenter. Its get_coupon action matches getCoupon's a value, so only m tells the
     * two apart.
     */
    public static final String couponCenterList = "index.php?g=App&m=CouponCenter&a=coupon_list";

    public static final String couponCenterGet = "index.php?g=App&m=CouponCenter&a=get_coupon";

    public static final String serviceType = "index.php?g=App&m=Goods&a=service_type";

    public static final String searchService = "index.php?g=App&m=Search&a=searchService";

    public static final String storeService = "index.php?g=App&m=Store&a=service";

    public static final String collectService = "index.php?g=App&m=User&a=collect_service";

    public static final String serviceOrder = "index.php?g=App&m=Order&a=serviceOrder";

    public static final String serviceBuyNow = "index.php?g=App&m=Order&a=serviceBuynow";

    public static final String activeCoupon = "index.php?g=App&m=Coupon&a=active_coupon";

    public static final String orderServiceList = "index.php?g=app&m=User&a=order_service_list";

    /**
     * Names no a value and, unlike most paths, uses a lower-case m.
     */
    public static final String help = "index.php?g=app&m=help";

    public static final String tip = "index.php?g=app&m=User&a=tip";

    public static final String tipPage = "index.php?g=app&m=User&a=tipPage";

    public static final String isLike = "index.php?g=app&m=Community&a=is_like";

    public static final String posts = "index.php?g=app&m=Community&a=posts";

    public static final String reply = "index.php?g=app&m=Community&a=reply";

    /**
     * Uses m=store in lower case, unlike storeMenu, technicianInfo and storeService.
     */
    public static final String serviceInfo = "index.php?g=App&m=store&a=service_info";

    public static final String orderServiceInfo = "index.php?g=App&m=User&a=order_service_info";

    public static final String messageCount = "index.php?g=app&m=User&a=msg_count";

    public static final String scoreOrder = "index.php?g=App&m=User&a=score_order";

    public static final String serviceCancel = "index.php?g=App&m=User&a=serviceCancel";

    public static final String serviceBooked="index.php?g=App&m=User&a=servicBooked";

    public static final String serviceBook="index.php?g=App&m=User&a=serviceBook";

    public static final String androidVersion="index.php?g=App&m=Home&a=android_version";

    /**
     * invite, agree and refuse share g=app and m=Community.
     */
    public static final String invite="index.php?g=app&m=Community&a=invite";

    public static final String agree="index.php?g=app&m=Community&a=agree";

    public static final String refuse="index.php?g=app&m=Community&a=refuse";

    public static final String checkLogin="index.php?g=App&m=Login&a=checklogin";

    public static final String userCity="index.php?g=App&m=Home&a=userCity";

    public static final String deleteBankCard="index.php?g=App&m=Integral&a=delbankcard";

    public static final String bankCard="index.php?g=App&m=Integral&a=bankcard";

    public static final String integralIndex="index.php?g=App&m=Integral&a=integralindex";

    public static final String downCouponCenter="index.php?g=App&m=Coupon&a=down_coupon_center";

    public static final String putCouponCenter="index.php?g=App&m=Coupon&a=put_coupon_center";

    /**
     * Uses lower-case g=user and m=ajax with ajax=1, the same shape as resetPassword.
     */
    public static final String register="index.php?g=user&m=ajax&a=doregister&ajax=1";

    /**
     * Plain concatenation, with no encoding and no check for an absolute URL.
     * buildUrl(ApiUrls.home) returns baseUrl followed by index.php?g=App&m=Home, and a null
     * argument appends the text null. Every built URL is logged at info level.
     */
    public static String buildUrl(String url) {
        url = baseUrl + url;
        Logger.logInfo(url);
        return url;
    }
}
