/*
 * Builds the form body for each server action and starts the POST, returning the loopj
 * RequestHandle from ApiClient.post so callers can track or cancel it. Every builder starts from
 * createBaseParams, which sets os=android. register, requestVerificationCode and login stop there.
 * Every other builder goes through createSessionParams, which also adds the sid that SessionCache
 * holds at that moment. Endpoint fields are then put onto that one RequestParams, and the relative
 * action path is passed through ApiUrls.buildUrl to a new ApiClient. The sid is read when each
 * request is built, not when it is sent, so a request built before a sid is cached goes out
 * without one.
 */
package com.ixtarex.zmyd.net;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.ixtarex.zmyd.bean.UserSidBean;
import com.ixtarex.zmyd.session.SessionCache;
import com.ixtarex.zmyd.unit.Logger;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.Map;

/**
 * Builds the form parameters for every server endpoint; each method returns the RequestHandle from
 * ApiClient.post so the caller can cancel or track the request.
 */
public class ApiRequests {

    /**
     * Returns a new RequestParams on each call, so no field carries over from one request to the
     * next. Any field that every request needs belongs here, because all other builders start from
     * this object.
     */
    public static RequestParams createBaseParams() {
        RequestParams p = new RequestParams();
        p.put("os", "android");
        return p;
    }

    /**
     * Reads the sid from SessionCache.getUserSid each time it is called. If there is no bean, or
     * its sid is null or empty, the request goes out with only os=android, and the server receives
     * it with no session.
     */
    public static RequestParams createSessionParams(Context context) {
        RequestParams p = createBaseParams();
        UserSidBean bean = SessionCache.getUserSid();
        if (bean != null && !TextUtils.isEmpty(bean.sid)) {
            p.put("sid", bean.sid);
            // The log line is a fixed string, so the sid value itself is never written to the log.
            Logger.logInfo("sid attached");
        }
        return p;
    }

    /**
     * Builds on createBaseParams, so no sid is attached even when one is cached. password and
     * repassword are both sent exactly as given, and nothing here checks that they match.
     */
    public static RequestHandle register(Context context, String userName, String verify, String password,
                                         String repassword, ApiResponseHandler handler) {
        RequestParams p = createBaseParams();
        p.put("user_name", userName);
        p.put("verify", verify);
        p.put("password", password);
        p.put("repassword", repassword);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=user&m=ajax&a=doregister&ajax=1"), p, handler);
    }

    /**
     * Sent without a sid. The int type is turned into its decimal text by RequestParams, so type 2
     * goes out as type=2.
     */
    public static RequestHandle requestVerificationCode(Context context, String mobile, int type, ApiResponseHandler handler) {
        RequestParams p = createBaseParams();
        p.put("mobile", mobile);
        p.put("type", type);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=Portal&m=Sms&a=send_Sms"), p, handler);
    }

    /**
     * Sends the credentials with only os and no sid. Nothing here writes to SessionCache, so
     * whether later requests carry a sid depends on what the handler does with the reply.
     */
    public static RequestHandle login(Context context, String username, String password, ApiResponseHandler handler) {
        RequestParams p = createBaseParams();
        p.put("username", username);
        p.put("password", password);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=Login"), p, handler);
    }

    /**
     * The body holds only os and the current sid. Nothing here clears SessionCache, so the cached
     * sid stays until other code removes it.
     */
    public static RequestHandle logout(Context context, ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=Login&a=logout"), p, handler);
    }

    /**
     * Takes no arguments beyond the session, so the reply can only depend on the sid, or on its
     * absence.
     */
    public static RequestHandle getHomeData(Context context, ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=Home"), p, handler);
    }

    /**
     * storeId chooses the scope. When it is above 0, store_id and type_id are sent. Otherwise
     * there is no store_id, and typeId goes out as sys_type_id. For example, storeId 12 with
     * typeId 3 sends store_id=12&type_id=3, while storeId 0 with typeId 3 sends sys_type_id=3.
     * keywords is left out when null or empty, but is_promote, orderby and page are always put.
     */
    public static RequestHandle getGoodsList(Context context, int storeId, int typeId, String isPromote,
                                            String keywords, String orderby, int page, ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        if (storeId > 0) {
            p.put("store_id", storeId);
        }
        // This repeats the storeId > 0 test above, so store_id and type_id are always sent
        // together, and a negative storeId falls to the system branch just as 0 does.
        if (storeId > 0) {
            p.put("type_id", typeId);
        } else {
            p.put("sys_type_id", typeId);
        }
        p.put("is_promote", isPromote);
        if (!TextUtils.isEmpty(keywords)) {
            p.put("keywords", keywords);
        }
        p.put("orderby", orderby);
        p.put("page", page);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=Search&a=search_goods"), p, handler);
    }

    /**
     * Get the goods types of a store
     *
     * @param storeId set 0 means get the system's goods types
     */
    public static RequestHandle getGoodsTypes(Context context, int storeId, ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        // A negative storeId is treated like 0 here, so only os and sid are sent, and the reply
        // covers the system types.
        if (storeId > 0) {
            p.put("store_id", storeId);
        }
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=Goods&a=goods_type"), p, handler);
    }

    /**
     * Both ids are sent as given, including 0; this builder has no optional field.
     */
    public static RequestHandle getGoodsDetail(Context context, int id, int fromOrderDataId, ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        p.put("id", id);
        p.put("from_order_data_id", fromOrderDataId);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=Goods&a=show"), p, handler);
    }

    /**
     * Only the goods id goes with the session, so the sid decides whose collection is changed.
     */
    public static RequestHandle collectGoods(Context context, int goodsId, ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        p.put("goods_id", goodsId);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=User&a=collect_goods"), p, handler);
    }

    public static RequestHandle getCartList(Context context, ApiResponseHandler handler) {
        // Sends os and sid only; the session decides which cart is returned.
        RequestParams p = createSessionParams(context);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=Order&a=cart"), p, handler);
    }

    /**
     * ids is one string passed through unchanged. The caller must already have joined the cart ids
     * into the form the server reads.
     */
    public static RequestHandle deleteCart(Context context, String ids, ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        p.put("ids", ids);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=Order&a=del_cart"), p, handler);
    }

    /**
     * update goods count in cart
     */
    public static RequestHandle updateCart(Context context, int goodsId, int number, String specItem, ApiResponseHandler handler) {
        // Posts to the same add_car action as addToCart. The only difference is the type=update
        // field added below. spec_item is left out when null or empty.
        RequestParams p = createSessionParams(context);
        p.put("goods_id", goodsId);
        p.put("number", number);
        if (!TextUtils.isEmpty(specItem)) {
            p.put("spec_item", specItem);
        }
        // This field is the only thing that makes the server treat the call as an update rather
        // than an add, since both builders share the action and every other field.
        p.put("type", "update");
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=Order&a=add_car"), p, handler);
    }

    /**
     * Same fields and action as updateCart, minus type=update. Keep both builders in step if the
     * cart fields change.
     */
    public static RequestHandle addToCart(Context context, int goodsId, int number, String specItem, ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        p.put("goods_id", goodsId);
        p.put("number", number);
        if (!TextUtils.isEmpty(specItem)) {
            p.put("spec_item", specItem);
        }
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=Order&a=add_car"), p, handler);
    }

    /**
     * cart_id is a string, so it can carry more than one cart id in whatever form the caller
     * built.
     */
    public static RequestHandle loadOrder(Context context, String cartId, ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        p.put("cart_id", cartId);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=Order&a=checkout"), p, handler);
    }

    /**
     * Loads the regions below the given parent region.
     */
    public static RequestHandle getRegions(Context context, int pid, ApiResponseHandler handler) {
        // pid is always sent, including 0.
        RequestParams p = createSessionParams(context);
        p.put("pid", pid);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=Region"), p, handler);
    }


    /**
     * The address list is chosen by the session alone.
     */
    public static RequestHandle getAddressList(Context context, ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=Order&a=address_list"), p, handler);
    }

    /**
     * address_id is added only when addressId is above 0. With 0 or less the field is absent and
     * only the address fields are sent. province, city and area are int ids, sent as numbers.
     * isDefault is a string passed through unchanged.
     */
    public static RequestHandle addAddress(Context context, int addressId, String name, String mobile, int province,
                                           int city, int area, String address, String zipCode, String isDefault,
                                           ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        if (addressId > 0) {
            p.put("address_id", addressId);
        }
        p.put("name", name);
        p.put("mobile", mobile);
        p.put("province", province);
        p.put("city", city);
        p.put("area", area);
        p.put("address", address);
        p.put("zip_code", zipCode);
        p.put("is_default", isDefault);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=Order&a=add_new_address"), p, handler);
    }

    /**
     * Removes by the single id sent here; the sid scopes it to the current user's addresses.
     */
    public static RequestHandle deleteAddress(Context context, int id, ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        p.put("id", id);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=Order&a=del_address"), p, handler);
    }

    /**
     * Uses the set_default action with the address id, so it changes which address is the default
     * rather than adding one.
     */
    public static RequestHandle switchAddress(Context context, int id, ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        p.put("id", id);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=Order&a=set_default"), p, handler);
    }

    /**
     * Places an order for the given cart items.
     */
    public static RequestHandle confirmOrder(Context context, String shippingMode, String cartIds, String payType,
                                          int userAddressId, String balance, String points, String pwd, String buyerMsg,
                                          ApiResponseHandler handler) {
        // Every field is sent even when null or empty; unlike buynow, "pwd" is not left out when
        // empty.
        RequestParams p = createSessionParams(context);
        p.put("cart_ids", cartIds);
        p.put("pay_type", payType);
        // userAddressId is sent even when 0, since this builder has no test on it.
        p.put("user_address_id", userAddressId);
        p.put("balance", balance);
        p.put("points", points);
        p.put("pwd", pwd);
        p.put("buyer_msg", buyerMsg);
        p.put("shipping_mode", shippingMode);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=Order&a=order_done"), p, handler);
    }

    /**
     * Unlike register, this starts from the session params, so a cached sid is attached when there
     * is one. The body has the same four fields as register, under the same keys.
     */
    public static RequestHandle resetPassword(Context context, String userName, String password, String repassword, String verify, ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        p.put("user_name", userName);
        p.put("password", password);
        p.put("repassword", repassword);
        p.put("verify", verify);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=User&m=Ajax&a=resetpass&ajax=1"), p, handler);
    }

    /**
     * Get the menu of a store's menu manage
     */
    public static RequestHandle getStoreHome(Context context, int storeId, ApiResponseHandler handler) {
        // store_id is sent even when 0 or negative, unlike getGoodsTypes.
        RequestParams p = createSessionParams(context);
        p.put("store_id", storeId);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=Store&a=store_menu"), p, handler);
    }

    /**
     * This overload is picked by its four arguments. It always sends store_id, fixes is_promote,
     * and sends no type, keyword or orderby field. It posts to the same search_goods action as the
     * filtered getGoodsList.
     */
    public static RequestHandle getGoodsList(Context context, int storeId, int page, ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        p.put("store_id", storeId);
        // The value sent equals the key name, so the server receives is_promote=is_promote.
        p.put("is_promote", "is_promote");
        p.put("page", page);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=Search&a=search_goods"), p, handler);
    }

    /**
     * The four-argument overload of getServiceList. Java picks it over the eight-argument one by
     * argument count.
     */
    public static RequestHandle getServiceList(Context context, int storeId, int page, ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        p.put("store_id", storeId);
        // This sends the same fixed "is_promote" value as the store getGoodsList, but to the
        // searchService endpoint.
        p.put("is_promote", "is_promote");
        p.put("page", page);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=Search&a=searchService"), p, handler);
    }

    /**
     * Only store_id is sent with the session, so the sid decides whose collection changes.
     */
    public static RequestHandle collectStore(Context context, int storeId, ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        p.put("store_id", storeId);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=User&a=collect_store"), p, handler);
    }

    /**
     * id and type are both always sent, and type is a string passed through without a check.
     */
    public static RequestHandle cancelCollect(Context context, int id, String type, ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        p.put("id", id);
        p.put("type", type);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=User&a=delect_collect"), p, handler);
    }

    /**
     * The history is chosen by the session alone.
     */
    public static RequestHandle getSearchHistory(Context context, ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=User&a=search_history"), p, handler);
    }

    /**
     * The id is always sent, so clearing depends on what the server does with the id given.
     */
    public static RequestHandle clearSearchHistory(Context context, int id, ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        p.put("id", id);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=User&a=delect_search_history"), p, handler);
    }

    /**
     * Sends os and sid only; the reply depends on the session.
     */
    public static RequestHandle fetchUserInfo(Context context, ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=User&a=user_info"), p, handler);
    }

    /**
     * RequestParams.put with a File throws FileNotFoundException when the file does not exist.
     * That happens before ApiClient.post is reached, so no request starts and no handle is
     * returned. Adding a file makes loopj send the body as multipart.
     */
    public static RequestHandle updateAvatar(Context context, File avatar, ApiResponseHandler handler) throws FileNotFoundException {
        RequestParams p = createSessionParams(context);
        // The key is case-sensitive: the file field goes out as Ava.
        p.put("Ava", avatar);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=User&a=update_ava"), p, handler);
    }

    /**
     * Each field is optional. Empty strings are dropped, and sex is sent only when it is 0 or
     * more. For example, an empty nickname, sex -1 and a set email send only os, sid and
     * user_email. Sex 0 is sent, while -1 is not.
     */
    public static RequestHandle updateUserInfo(Context context, String nickname, int sex, String birthday, String email,
                                           ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        if (!TextUtils.isEmpty(nickname)) {
            p.put("user_nickname", nickname);
        }
        if (sex >= 0) {
            p.put("sex", sex);
        }
        if (!TextUtils.isEmpty(birthday)) {
            p.put("birthday", birthday);
        }
        if (!TextUtils.isEmpty(email)) {
            p.put("user_email", email);
        }

        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=User&a=update_info"), p, handler);
    }

    /**
     * type is a string passed through unchanged, and page is sent as given.
     */
    public static RequestHandle getOrderList(Context context, String type, int page, ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        p.put("type", type);
        p.put("page", page);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=User&a=order_list"), p, handler);
    }

    /**
     * Same type-and-page shape as getOrderList, but posted to the collect_list action.
     */
    public static RequestHandle loadCollection(Context context, String type, int page, ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        p.put("type", type);
        p.put("page", page);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=User&a=collect_list"), p, handler);
    }

    /**
     * catId and city use != 0 rather than > 0, so a negative value is sent while 0 leaves the
     * field out. keywords is dropped when empty. orderby and page are always put.
     */
    public static RequestHandle searchStores(Context context, String keywords, int catId, int city, int page, String orderby, ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        if (!TextUtils.isEmpty(keywords)) {
            p.put("keywords", keywords);
        }
        if (catId != 0) {
            p.put("cat_id", catId);
        }
        if (city != 0) {
            p.put("city", city);
        }
        p.put("orderby", orderby);
        p.put("page", page);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=Search&a=search_store"), p, handler);
    }

    /**
     * The session is the only input; no filter is sent.
     */
    public static RequestHandle getAllTypes(Context context, ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=Search&a=store_cat"), p, handler);
    }

    /**
     * All three password fields are sent as given, and nothing here compares newPw with repw.
     */
    public static RequestHandle changePassword(Context context, String oldPw, String newPw, String repw, ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        p.put("oldpw", oldPw);
        p.put("newpw", newPw);
        p.put("repw", repw);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=User&a=update_pass"), p, handler);
    }

    /**
     * Only the order id identifies the order; the sid ties it to the user.
     */
    public static RequestHandle cancelOrder(Context context, int orderId, ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        p.put("order_id", orderId);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=User&a=cancel"), p, handler);
    }

    /**
     * Same shape as cancelOrder, but posted to the receiving action.
     */
    public static RequestHandle confirmReceipt(Context context, int orderId, ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        p.put("order_id", orderId);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=User&a=receiving"), p, handler);
    }

    /**
     * @param comments each value is sent as comment[key]
     */
    public static RequestHandle submitComment(Context context, int orderId, Map<Integer, String> comments,
                                             ApiResponseHandler handler) {
        // order_id is put before the loop, so it is sent even when the map is empty.
        RequestParams p = createSessionParams(context);
        p.put("order_id", orderId);

        // Iteration follows the map's own order. For example, {5:"good", 7:"ok"} sends
        // comment[5]=good and comment[7]=ok. A null map throws NullPointerException here, before
        // any request starts.
        for (Map.Entry<Integer, String> entry : comments.entrySet()) {
            p.put("comment[" + entry.getKey() + "]", entry.getValue());
        }
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=User&a=order_comenet"), p, handler);
    }

    /**
     * Only the order id is sent with the session.
     */
    public static RequestHandle getOrderDetail(Context context, int orderId, ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        p.put("order_id", orderId);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=User&a=order_info"), p, handler);
    }

    /**
     * Prepares a single-item purchase. goods_id, from_order_data_id and num are always sent, and
     * spec_item only when non-empty. Note that the quantity key is num here, not number as in the
     * cart builders.
     */
    public static RequestHandle loadConfirmOrderGood(Context context, int goodsId, int num, String specItem, int fromOrderDataId, ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        p.put("goods_id", goodsId);
        p.put("from_order_data_id", fromOrderDataId);
        p.put("num", num);
        if (!TextUtils.isEmpty(specItem)) {
            p.put("spec_item", specItem);
        }
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=Order&a=check_buynow"), p, handler);
    }

    /**
     * The single-item overload, posting to buynow. Required fields always go out. pwd and
     * spec_item are dropped when empty, each coupon id when 0, and cartid when 0 or less. For
     * example, pwd "", couponGoods 9 and cartId 0 send coupon_goods=9 but no pwd and no cartid.
     */
    public static RequestHandle confirmOrder(Context context, String shippingMode, String payType, int userAddressId, String balance, String points,
                                       int goodsId, int num, String pwd, int couponCommon, int couponCommonStore, int couponGoods, String specItem,
                                       int cartId, String buyerMsg, int fromOrderDataId, ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        p.put("pay_type", payType);
        p.put("user_address_id", userAddressId);
        p.put("balance", balance);
        p.put("points", points);
        p.put("goods_id", goodsId);
        p.put("from_order_data_id", fromOrderDataId);
        p.put("num", num);
        // A null or empty pwd leaves the field out, so the server can tell that no password was
        // entered.
        if (!TextUtils.isEmpty(pwd)) {
            p.put("pwd", pwd);
        }
        // Each coupon id uses != 0, so a negative id would still be sent.
        if (couponCommon != 0) {
            p.put("coupon_common", couponCommon);
        }
        if (couponCommonStore != 0) {
            p.put("coupon_common_store", couponCommonStore);
        }
        if (couponGoods != 0) {
            p.put("coupon_goods", couponGoods);
        }
        if (!TextUtils.isEmpty(specItem)) {
            p.put("spec_item", specItem);
        }
        // The key here is cartid, written without an underscore. It differs from the cart_id key
        // that loadOrder uses.
        if (cartId > 0) {
            p.put("cartid", cartId);
        }

        p.put("buyer_msg", buyerMsg);
        p.put("shipping_mode", shippingMode);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=Order&a=buynow"), p, handler);
    }

    /**
     * cat_id is always sent, including 0.
     */
    public static RequestHandle getHelpTypeList(Context context, int catId, ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        p.put("cat_id", catId);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=Article&a=artcle_cat"), p, handler);
    }

    /**
     * Only the id is sent with the session.
     */
    public static RequestHandle getHelpList(Context context, int id, ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        p.put("id", id);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=Article&a=artcle_list"), p, handler);
    }

    /**
     * Sends os and sid only.
     */
    public static RequestHandle fetchCityList(Context context, ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=Home&a=city"), p, handler);
    }

    /**
     * city_keywords is sent even when empty, since there is no emptiness test.
     */
    public static RequestHandle searchCities(Context context, String cityKeywords, ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        p.put("city_keywords", cityKeywords);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=Home&a=search_city"), p, handler);
    }

    /**
     * Both order_sn and pwd are always sent together, as given.
     */
    public static RequestHandle payBalance(Context context, String orderSn, String pwd, ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        p.put("order_sn", orderSn);
        p.put("pwd", pwd);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=Pay&a=balance"), p, handler);
    }

    /**
     * store_id is sent unconditionally, even 0.
     */
    public static RequestHandle getSearchTypes(Context context, int storeId, ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        p.put("store_id", storeId);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=Search&a=search_item"), p, handler);
    }

    /**
     * type is a string and page an int; both are always sent.
     */
    public static RequestHandle getCouponList(Context context, String type, int page, ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        p.put("type", type);
        p.put("page", page);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=Coupon"), p, handler);
    }

    /**
     * Only the coupon id is sent with the session.
     */
    public static RequestHandle receiveCoupon(Context context, int id, ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        p.put("id", id);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=Coupon&a=get_coupon"), p, handler);
    }

    /**
     * Sends the coupon id together with the target user_name; nothing here checks that the name is
     * non-empty.
     */
    public static RequestHandle useCouponForMember(Context context, int id, String userName, ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        p.put("id", id);
        p.put("user_name", userName);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=Coupon&a=give_coupon"), p, handler);
    }

    /**
     * No parameters beyond the session. This action uses m=user in lowercase, while most actions
     * here use User.
     */
    public static RequestHandle getPayProblems(Context context, ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=user&a=pay_question"), p, handler);
    }

    /**
     * question is sent as an int id, presumably one returned by getPayProblems.
     */
    public static RequestHandle setPayPassword(Context context, int question, String answer, String pwd, ApiResponseHandler handler) {
        // All three fields are always sent, and question goes out as decimal text.
        RequestParams p = createSessionParams(context);
        p.put("question", question);
        p.put("answer", answer);
        p.put("pwd", pwd);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=user&a=update_paypassword"), p, handler);
    }

    /**
     * Sends os and sid only.
     */
    public static RequestHandle getAddVipInfo(Context context, ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=User&a=beckoned_f"), p, handler);
    }

    /**
     * Only the order serial number is sent; what comes back is handled entirely by the handler.
     */
    public static RequestHandle requestWxPay(Context context, String orderSn, ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        p.put("order_sn", orderSn);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=Pay&a=wx_pay"), p, handler);
    }

    /**
     * Same body as requestWxPay, but posted to the ali_pay action.
     */
    public static RequestHandle aliPay(Context context, String orderSn, ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        p.put("order_sn", orderSn);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=Pay&a=ali_pay"), p, handler);
    }

    /**
     * keyword is always put, even when empty, unlike the goods and store searches, which drop
     * empty keywords.
     */
    public static RequestHandle getRedBaoList(Context context, int type, int getType, String keyword, int page, ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        p.put("type", type);
        p.put("get_type", getType);
        p.put("keyword", keyword);
        p.put("page", page);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=CouponCenter&a=coupon_list"), p, handler);
    }

    /**
     * coupon_id and coupon_sys_type are both always sent.
     */
    public static RequestHandle buyOrGetRedBao(Context context, int couponId, int couponSysType, ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        p.put("coupon_id", couponId);
        p.put("coupon_sys_type", couponSysType);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=CouponCenter&a=get_coupon"), p, handler);
    }

    /**
     * @param storeId set 0 means get system service types
     */
    public static RequestHandle loadServiceTypes(Context context, int storeId, ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        // As in getGoodsTypes, a storeId of 0 or less sends no store_id.
        if (storeId > 0) {
            p.put("store_id", storeId);
        }
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=Goods&a=service_type"), p, handler);
    }

    /**
     * The eight-argument overload, posting to searchService rather than search_goods.
     */
    public static RequestHandle getServiceList(Context context, int storeId, int typeId, String isPromote,
                                              String keywords, String orderby, int page, ApiResponseHandler handler) {
        // Same store/system type choice as getGoodsList: "type_id" when storeId > 0, otherwise
        // "sys_type_id".
        RequestParams p = createSessionParams(context);
        if (storeId > 0) {
            p.put("store_id", storeId);
        }
        if (storeId > 0) {
            p.put("type_id", typeId);
        } else {
            p.put("sys_type_id", typeId);
        }
        p.put("is_promote", isPromote);
        if (!TextUtils.isEmpty(keywords)) {
            p.put("keywords", keywords);
        }
        p.put("orderby", orderby);
        p.put("page", page);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=Search&a=searchService"), p, handler);
    }

    /**
     * Carries the same fields as the eight-argument getServiceList plus service_type, and posts to
     * the same searchService action. A change to one filter set usually needs the other too.
     */
    public static RequestHandle loadServices(Context context, int serviceType, int storeId, int typeId, String isPromote,
                                              String keywords, String orderby, int page, ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        if (storeId > 0) {
            p.put("store_id", storeId);
        }
        if (storeId > 0) {
            p.put("type_id", typeId);
        } else {
            p.put("sys_type_id", typeId);
        }
        p.put("is_promote", isPromote);
        if (!TextUtils.isEmpty(keywords)) {
            p.put("keywords", keywords);
        }
        p.put("orderby", orderby);
        // service_type is always sent, including 0.
        p.put("service_type", serviceType);
        p.put("page", page);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=Search&a=searchService"), p, handler);
    }

    /**
     * @param sortType "hot" or "new"; any other value adds no sort flag.
     */
    public static RequestHandle storeService(Context context, int storeId, int page, String sortType, ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        p.put("store_id", storeId);
        p.put("page", page);

        // The literal is on the left of equals, so a null sortType simply matches neither branch
        // instead of throwing.
        if ("hot".equals(sortType)) {
            p.put("is_hot", "1");
        } else if ("new".equals(sortType)) {
            p.put("is_new", "1");
        }

        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=Store&a=service"), p, handler);
    }

    /**
     * Only service_id is sent with the session.
     */
    public static RequestHandle collectService(Context context, int serviceId, ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        p.put("service_id", serviceId);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=User&a=collect_service"), p, handler);
    }

    /**
     * All four values are always sent, including an empty or null specItem and ids of 0.
     */
    public static RequestHandle loadConfirmOrder(Context context, String specItem, int fromOsId, int fromServiceId, int osId, ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        p.put("os_id", osId);
        p.put("from_os_id", fromOsId);
        p.put("spec_item", specItem);
        p.put("from_service_id", fromServiceId);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=Order&a=serviceOrder"), p, handler);
    }

    public static RequestHandle commitServiceOrder(Context context, String specItem, int fromOsId, int fromServiceId, String payType, String balance,
                                              String points, int serviceId, String pwd, String consignee, String mobile, int couponCommon,
                                              int couponCommonStore, int couponGoods, ApiResponseHandler handler) {
        // Unlike buynow, pwd and specItem are sent even when empty. Only the coupon ids are left
        // out when 0.
        RequestParams p = createSessionParams(context);
        p.put("pay_type", payType);
        p.put("balance", balance);
        p.put("points", points);
        p.put("service_id", serviceId);
        p.put("pwd", pwd);
        p.put("consignee", consignee);
        p.put("mobile", mobile);
        p.put("spec_item", specItem);
        p.put("from_os_id", fromOsId);
        p.put("from_service_id", fromServiceId);

        // Coupon ids use != 0, so only 0 drops them.
        if (couponCommon != 0) {
            p.put("coupon_common", couponCommon);
        }
        if (couponCommonStore != 0) {
            p.put("coupon_common_store", couponCommonStore);
        }
        if (couponGoods != 0) {
            p.put("coupon_goods", couponGoods);
        }

        Log.e("123", fromOsId + "");
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=Order&a=serviceBuynow"), p, handler);
    }

    /**
     * Only coupon_id is sent with the session.
     */
    public static RequestHandle buyCoupon(Context context, int couponId, ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        p.put("coupon_id", couponId);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=Coupon&a=active_coupon"), p, handler);
    }

    /**
     * status and page are always sent as ints.
     */
    public static RequestHandle getOrders(Context context, int status, int page, ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        p.put("status", status);
        p.put("page", page);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=app&m=User&a=order_service_list"), p, handler);
    }

    /**
     * Sends os and sid only.
     */
    public static RequestHandle getCustomerService(Context context, ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=app&m=help"), p, handler);
    }

    /**
     * All three ids are always sent, even when 0.
     */
    public static RequestHandle getServiceDetail(Context context, int fromServiceId, int fromOsId, int serviceId, ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        p.put("service_id", serviceId);
        p.put("from_service_id", fromServiceId);
        p.put("from_os_id", fromOsId);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=store&a=service_info"), p, handler);
    }

    /**
     * Posts to the same order_service_info action as loadOrderDetail, but sends only os_id.
     */
    public static RequestHandle orderServiceInfo(Context context, int osId, ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        p.put("os_id", osId);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=User&a=order_service_info"), p, handler);
    }

    /**
     * from_service_id is added only when fromServiceId is above 0, so with 0 this sends the same
     * body as orderServiceInfo.
     */
    public static RequestHandle loadOrderDetail(Context context, int fromServiceId, int osId, ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        p.put("os_id", osId);
        if (fromServiceId > 0) {
            p.put("from_service_id", fromServiceId);
        }
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=User&a=order_service_info"), p, handler);
    }

    /**
     * money is a string sent unparsed, so the caller controls its format.
     */
    public static RequestHandle createRechargeOrder(Context context, String money, ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        p.put("money", money);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=user&a=recharge"), p, handler);
    }

    /**
     * Only the page is sent with the session.
     */
    public static RequestHandle getRechargeList(Context context, int page, ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        p.put("page", page);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=user&a=get_recharge_log"), p, handler);
    }

    /**
     * price is a string sent unchanged next to the coupon id.
     */
    public static RequestHandle saleCoupon(Context context, int couponId, String price, ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        p.put("coupon_id", couponId);
        p.put("price", price);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=Coupon&a=put_coupon_center"), p, handler);
    }

    /**
     * The reverse action to saleCoupon, sending only coupon_id.
     */
    public static RequestHandle cancelSaleCoupon(Context context, int couponId, ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        p.put("coupon_id", couponId);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=Coupon&a=down_coupon_center"), p, handler);
    }

    /**
     * The order is identified by order_id here, while the other service order builders use os_id.
     */
    public static RequestHandle serviceCancel(Context context, int orderId, ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        p.put("order_id", orderId);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=User&a=serviceCancel"), p, handler);
    }

    /**
     * Identifies the order by os_id plus from_service_id. goodsServiceBooked uses order_id
     * instead. bookTime is sent in whatever string form the caller built.
     */
    public static RequestHandle submitAppointment(Context context, int fromServiceId, int osId, String bookTime, int artificerId, String artificerName, ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        p.put("os_id", osId);
        p.put("from_service_id", fromServiceId);
        p.put("book_time", bookTime);
        p.put("artificer_id", artificerId);
        p.put("artificer_name", artificerName);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=User&a=servicBooked"), p, handler);
    }

    /**
     * Same booking fields as submitAppointment, keyed by order_id, and posted to
     * goodsServiceBooked.
     */
    public static RequestHandle goodsServiceBooked(Context context, int orderId, String bookTime, int artificerId, String artificerName, ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        p.put("order_id", orderId);
        p.put("book_time", bookTime);
        p.put("artificer_id", artificerId);
        p.put("artificer_name", artificerName);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=User&a=goodsServiceBooked"), p, handler);
    }

    /**
     * status and page are always sent as ints.
     */
    public static RequestHandle getYuyueOrders(Context context, int status, int page, ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        p.put("status", status);
        p.put("page", page);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=User&a=serviceBook"), p, handler);
    }

    /**
     * Sends os and sid only.
     */
    public static RequestHandle getBankCardList(Context context, ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=Integral&a=bankcard"), p, handler);
    }

    /**
     * The card is identified by ubd_id alone.
     */
    public static RequestHandle deleteBankCard(Context context, int ubdId, ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        p.put("ubd_id", ubdId);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=Integral&a=delbankcard"), p, handler);
    }

    /**
     * Only integralType 1 adds page and the range fields. For example, type 1 with floor "0",
     * ceiling "100" and page 2 sends integraltype=1&page=2&range_floor=0&range_ceiling=100, while
     * type 2 sends integraltype=2 only and ignores the other arguments.
     */
    public static RequestHandle getIntegralInfo(Context context, int integralType, String rangeFloor, String rangeCeiling, int page, ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        p.put("integraltype", integralType);
        if (integralType == 1) {
            p.put("page", page);
            p.put("range_floor", rangeFloor);
            p.put("range_ceiling", rangeCeiling);
        }
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=Integral&a=integralindex"), p, handler);
    }

    /**
     * Sends os and sid only; this action uses m=integral in lowercase.
     */
    public static RequestHandle getIntegralRanges(Context context, ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=integral&a=get_integral_ranges"), p, handler);
    }

    /**
     * rebate_type and page are always sent.
     */
    public static RequestHandle getIntegralMingXi(Context context, int rebateType, int page, ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        p.put("rebate_type", rebateType);
        p.put("page", page);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=Integral&a=integralparticular"), p, handler);
    }

    /**
     * Only the page is sent with the session.
     */
    public static RequestHandle loadTxRecords(Context context, int page, ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        p.put("page", page);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=Integral&a=txrecord"), p, handler);
    }

    /**
     * Every field is a string sent unchanged, including withdraw_fee. Nothing here checks for
     * empty values. bank_name, code_number, code_name and idcard use the same keys as addBankCard.
     */
    public static RequestHandle applyExchange(Context context, String idcard, String codeNumber, String bankName,
                                              String codeName, String applyName, String applyIphone, String withdrawFee,
                                              ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        p.put("idcard", idcard);
        p.put("code_number", codeNumber);
        p.put("bank_name", bankName);
        p.put("code_name", codeName);
        p.put("applyname", applyName);
        p.put("applyiphone", applyIphone);
        p.put("withdraw_fee", withdrawFee);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=Integral&a=applyexchange"), p, handler);
    }

    /**
     * Shares four keys with applyExchange. cardtype is written without an underscore.
     */
    public static RequestHandle addBankCard(Context context, String bankName, String codeNumber, String codeName,
                                            String idcard, String cardType, ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        p.put("bank_name", bankName);
        p.put("code_number", codeNumber);
        p.put("code_name", codeName);
        p.put("idcard", idcard);
        p.put("cardtype", cardType);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=Integral&a=addbankcard"), p, handler);
    }

    /**
     * id and page are always sent.
     */
    public static RequestHandle getTeacherDetails(Context context, int id, int page, ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        p.put("id", id);
        p.put("page", page);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=Store&a=technician_info"), p, handler);
    }

    /**
     * store_id is added only when above 0. all is added only when exactly 1, so 0, 2 or -1 all
     * leave it out. page is always sent.
     */
    public static RequestHandle getStoreShopList(Context context, int storeId, int all, int page, ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        if (storeId > 0) {
            p.put("store_id", storeId);
        }
        if (all == 1) {
            p.put("all", all);
        }
        p.put("page", page);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=Shoppe&a=shoppelist"), p, handler);
    }

    /**
     * All three values are sent unconditionally.
     */
    public static RequestHandle getStoreShopDetails(Context context, int storeId, int shoppeId, int page, ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        p.put("store_id", storeId);
        p.put("shoppe_id", shoppeId);
        p.put("page", page);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=Shoppe&a=shoppeparticulars"), p, handler);
    }

    /**
     * keywords is always put, even when empty, unlike getGoodsList.
     */
    public static RequestHandle searchTeachers(Context context, int storeId, String keywords, int page,
                                                 ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        p.put("store_id", storeId);
        p.put("keywords", keywords);
        p.put("page", page);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=Search&a=search_technician"), p, handler);
    }

    /**
     * Only the page is sent with the session.
     */
    public static RequestHandle getIntegralRecords(Context context, int page, ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        p.put("page", page);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=Integral&a=score_list"), p, handler);
    }

    /**
     * Posts to the complaintsPage action, which pairs with the complaints action used by
     * submitComplaint.
     */
    public static RequestHandle getStoreList(Context context, ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=app&m=User&a=complaintsPage"), p, handler);
    }

    /**
     * type, title, store_id and content are all sent without any emptiness check.
     */
    public static RequestHandle submitComplaint(Context context, int type, String title, int storeId, String content,
                                           ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        p.put("type", type);
        p.put("title", title);
        p.put("store_id", storeId);
        p.put("content", content);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=app&m=User&a=complaints"), p, handler);
    }

    /**
     * Only the page is sent with the session.
     */
    public static RequestHandle loadKefuMessages(Context context, int page, ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        p.put("page", page);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=app&m=User&a=replyList"), p, handler);
    }

    /**
     * @param scores each value is sent as score[key]
     */
    public static RequestHandle submitServiceRating(Context context, int orderId, Map<Integer, String> scores,
                                          ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        p.put("order_id", orderId);
        // Same indexed-field scheme as submitComment: {2:"5"} sends score[2]=5. A null map throws
        // NullPointerException.
        for (Map.Entry<Integer, String> entry : scores.entrySet()) {
            p.put("score[" + entry.getKey() + "]", entry.getValue());
        }
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=User&a=book_score"), p, handler);
    }

    /**
     * All four values are always sent.
     */
    public static RequestHandle getUpgradeServices(Context context, int storeId, int serviceId, int fromOsId, int page,
                                                     ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        p.put("store_id", storeId);
        p.put("service_id", serviceId);
        p.put("from_os_id", fromOsId);
        p.put("page", page);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=Search&a=search_upgrade_service"), p, handler);
    }

    /**
     * Goods counterpart of getUpgradeServices, keyed by from_order_data_id instead of service_id
     * and from_os_id.
     */
    public static RequestHandle getUpgradeGoods(Context context, int storeId, int fromOrderDataId, int page,
                                                   ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        p.put("store_id", storeId);
        p.put("from_order_data_id", fromOrderDataId);
        p.put("page", page);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=Search&a=search_upgrade_goods"), p, handler);
    }

    /**
     * @param orderId 0 or less sends no order id.
     */
    public static RequestHandle getServiceBooksToRate(Context context, int orderId, ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        if (orderId > 0) {
            p.put("order_id", orderId);
        }
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=User&a=get_no_score_book"), p, handler);
    }

    /**
     * Only the page is sent with the session.
     */
    public static RequestHandle getSheQuList(Context context, int page, ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        p.put("page", page);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=app&m=Community&a=index"), p, handler);
    }

    /**
     * The group is identified by gid alone.
     */
    public static RequestHandle applyJoinGroup(Context context, int gid, ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        p.put("gid", gid);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=app&m=Community&a=apply"), p,
                handler);
    }

    /**
     * gid and page are always sent.
     */
    public static RequestHandle getGroupCommunityList(Context context, int gid, int page, ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        p.put("gid", gid);
        p.put("page", page);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=app&m=Community&a=postsList"), p,
                handler);
    }

    /**
     * Only the page is sent with the session.
     */
    public static RequestHandle getHongBaoMessageList(Context context, int page, ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        p.put("page", page);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=app&m=User&a=coupon_msg"), p,
                handler);
    }

    /**
     * msg_id is always sent, and posts to the set_msg_flag action.
     */
    public static RequestHandle readMessage(Context context, int msgId, ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        p.put("msg_id", msgId);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=app&m=User&a=set_msg_flag"), p,
                handler);
    }

    /**
     * order_id and goods_id are both sent, so a refund names a single goods line within the order.
     */
    public static RequestHandle refundOrder(Context context, int orderId, int goodsId, ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        p.put("order_id", orderId);
        p.put("goods_id", goodsId);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=User&a=refund_order"), p, handler);
    }

    /**
     * spec_item_id is a string sent even when empty, unlike toRefund, which drops it.
     */
    public static RequestHandle serviceRefundOrder(Context context, int osId, int serviceId, String specItemId,
                                                   ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        p.put("os_id", osId);
        p.put("service_id", serviceId);
        p.put("spec_item_id", specItemId);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=User&a=service_refund_order"), p, handler);
    }

    /**
     * type and specItemId are dropped when empty. Each image path becomes a File field. loopj
     * throws FileNotFoundException for a missing file, so one bad path aborts the whole call
     * before any request starts. A null or empty list adds no file and keeps the body a plain
     * form.
     */
    public static RequestHandle toRefund(Context context, int orderId, String type, int goodsId, String specItemId,
                                         int reasonId, String note, List<String> images, ApiResponseHandler handler) throws FileNotFoundException {
        RequestParams p = createSessionParams(context);
        p.put("order_id", orderId);
        if (!TextUtils.isEmpty(type)) {
            p.put("type", type);
        }
        p.put("goods_id", goodsId);
        if (!TextUtils.isEmpty(specItemId)) {
            p.put("spec_item_id", specItemId);
        }
        p.put("reason_id", reasonId);
        p.put("note", note);

        if (images != null && images.size() > 0) {
            for (int i = 0; i < images.size(); i++) {
                File file = new File(images.get(i));
                // The field name is the list index, so ["/a.jpg", "/b.jpg"] uploads under keys 0
                // and 1.
                p.put("" + i, file);
            }
        }
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=User&a=to_refund"), p, handler);
    }

    /**
     * Same optional-field and image scheme as toRefund, keyed by os_id and service_id, plus
     * refund_money, which is always sent.
     */
    public static RequestHandle serviceToRefund(Context context, String refundMoney, int osId, String type, int serviceId, String specItemId,
                                                int reasonId, String note, List<String> images, ApiResponseHandler handler) throws FileNotFoundException {
        RequestParams p = createSessionParams(context);
        p.put("os_id", osId);
        if (!TextUtils.isEmpty(type)) {
            p.put("type", type);
        }
        p.put("service_id", serviceId);
        if (!TextUtils.isEmpty(specItemId)) {
            p.put("spec_item_id", specItemId);
        }
        p.put("reason_id", reasonId);
        p.put("note", note);
        p.put("refund_money", refundMoney);

        if (images != null && images.size() > 0) {
            for (int i = 0; i < images.size(); i++) {
                File file = new File(images.get(i));
                p.put("" + i, file);
            }
        }
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=User&a=service_to_refund"), p, handler);
    }

    /**
     * Only the id is sent with the session.
     */
    public static RequestHandle getIntegralGoodDetails(Context context, int id, ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        p.put("id", id);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=Integral&a=intergral_goods"), p, handler);
    }

    /**
     * id and goods_num are always sent.
     */
    public static RequestHandle getIntegralOrderInfo(Context context, int id, int goodsNum, ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        p.put("id", id);
        p.put("goods_num", goodsNum);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=Integral&a=exchange_goods_check"), p, handler);
    }

    /**
     * Adds user_address_id to the fields of getIntegralOrderInfo and posts to exchange_goods.
     */
    public static RequestHandle exchangeIntegralGood(Context context, int id, int userAddressId, int goodsNum, ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        p.put("id", id);
        p.put("user_address_id", userAddressId);
        p.put("goods_num", goodsNum);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=Integral&a=exchange_goods"), p, handler);
    }

    /**
     * Only the page is sent with the session.
     */
    public static RequestHandle getIntegralOrders(Context context, int page, ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        p.put("page", page);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=User&a=score_order"), p, handler);
    }

    /**
     * order_id is the only field beyond the session.
     */
    public static RequestHandle confirmIntegralOrderReceipt(Context context, int orderId, ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        p.put("order_id", orderId);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=User&a=accept_score_order"), p, handler);
    }

    /**
     * @param serviceFlag is null or "" then do not is a service.
     */
    public static RequestHandle getDetail(Context context, String backId, String serviceFlag, ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        p.put("back_id", backId);
        String url;
        // Only emptiness is tested, never the content. Any non-empty serviceFlag, even "0",
        // selects service_refund_info. back_id is sent the same way either way.
        if (TextUtils.isEmpty(serviceFlag)) {
            url = ApiUrls.buildUrl("index.php?g=App&m=User&a=refund_info");
        } else {
            url = ApiUrls.buildUrl("index.php?g=App&m=User&a=service_refund_info");
        }
        return new ApiClient().post(context, url, p, handler);
    }

    /**
     * All three strings are sent unchanged with the back id.
     */
    public static RequestHandle submitShipping(Context context, String backId, String shippingName, String shippingSn,
                                                ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        p.put("back_id", backId);
        p.put("shipping_name", shippingName);
        p.put("shipping_sn", shippingSn);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=User&a=set_back_shipping"), p, handler);
    }

    /**
     * Only the id is sent with the session.
     */
    public static RequestHandle getIntegralOrderDetails(Context context, int id, ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        p.put("id", id);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=User&a=score_order_info"), p, handler);
    }

    /**
     * Uses the same index-keyed image upload as toRefund. A missing file throws
     * FileNotFoundException before posting. gid, title and content are always sent.
     */
    public static RequestHandle communityRelease(Context context, int gid, String title, String content, List<String> images,
                                                 ApiResponseHandler handler) throws FileNotFoundException {
        RequestParams p = createSessionParams(context);
        p.put("gid", gid);
        p.put("title", title);
        p.put("content", content);

        if (images != null && images.size() > 0) {
            for (int i = 0; i < images.size(); i++) {
                File file = new File(images.get(i));
                p.put("" + i, file);
            }
        }
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=app&m=Community&a=release"), p, handler);
    }

    /**
     * Only order_sn is sent, as in the other pay builders.
     */
    public static RequestHandle requestUnionPay(Context context, String orderSn, ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        p.put("order_sn", orderSn);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=Pay&a=upay"), p, handler);
    }

    /**
     * Every field is a string sent unchanged. The bank fields share their keys with applyExchange
     * and addBankCard.
     */
    public static RequestHandle applyRefund(Context context, String applyName, String applyIphone, String reason, String refundFee,
                                            String codeName, String bankName, String codeNumber, String idcard,
                                            ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        p.put("applyname", applyName);
        p.put("applyiphone", applyIphone);
        p.put("reason", reason);
        p.put("refund_fee", refundFee);
        p.put("code_name", codeName);
        p.put("bank_name", bankName);
        p.put("code_number", codeNumber);
        p.put("idcard", idcard);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=User&a=money_refund"), p, handler);
    }

    /**
     * Only the page is sent with the session.
     */
    public static RequestHandle getRefundHistory(Context context, int page, ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        p.put("page", page);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=User&a=money_refund_history"), p, handler);
    }

    /**
     * @param sortType hot or new
     */
    public static RequestHandle getStoreGoods(Context context, int storeId, int typeId, String isPromote,
                                            String keywords, String orderby, int page, String sortType, ApiResponseHandler handler) {
        // storeId above 0 sends store_id and type_id, otherwise sys_type_id, as in the filtered
        // getGoodsList.
        RequestParams p = createSessionParams(context);
        if (storeId > 0) {
            p.put("store_id", storeId);
        }
        if (storeId > 0) {
            p.put("type_id", typeId);
        } else {
            p.put("sys_type_id", typeId);
        }
        p.put("is_promote", isPromote);
        if (!TextUtils.isEmpty(keywords)) {
            p.put("keywords", keywords);
        }
        p.put("orderby", orderby);
        p.put("page", page);

        // This is the same as the first getGoodsList plus an optional hot/new flag. Any other
        // sortType adds nothing.
        if ("hot".equals(sortType)) {
            p.put("is_hot", "1");
        } else if ("new".equals(sortType)) {
            p.put("is_new", "1");
        }

        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=Search&a=search_goods"), p, handler);
    }

    /**
     * Sends os and sid only.
     */
    public static RequestHandle loadMessageContent(Context context, ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=app&m=User&a=get_first_msg"), p, handler);
    }

    /**
     * Sends os and sid only, so the count reflects the session.
     */
    public static RequestHandle fetchMessageCount(Context context, ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=app&m=User&a=msg_count"), p, handler);
    }

    /**
     * Only the page is sent with the session.
     */
    public static RequestHandle getMeiliMessageList(Context context, int page, ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        p.put("page", page);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=app&m=User&a=tip"), p, handler);
    }

    /**
     * Only the id is sent with the session.
     */
    public static RequestHandle getMeiliMessageDetails(Context context, int id, ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        p.put("id", id);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=app&m=User&a=tipPage"), p, handler);
    }

    /**
     * Only cid is sent, so the same call is made each time for a given post.
     */
    public static RequestHandle likeCommunity(Context context, int cid, ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        p.put("cid", cid);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=app&m=Community&a=is_like"), p,
                handler);
    }

    /**
     * Only cid is sent with the session.
     */
    public static RequestHandle getPostDetails(Context context, int cid, ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        p.put("cid", cid);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=app&m=Community&a=posts"), p,
                handler);
    }

    /**
     * @param id -1 for root reply
     */
    public static RequestHandle replyPost(Context context, int cid, int id, String content, ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        p.put("cid", cid);
        // Only exactly -1 drops the field. 0 or any other negative value is still sent as id.
        if (id != -1) {
            p.put("id", id);
        }
        p.put("content", content);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=app&m=Community&a=reply"), p,
                handler);
    }

    /**
     * Sends os and sid only, so the reply cannot depend on the installed app version.
     */
    public static RequestHandle androidVersion(Context context, ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=Home&a=android_version"), p, handler);
    }

    /**
     * Sends os and sid only.
     */
    public static RequestHandle getQunMessages(Context context, ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=app&m=Community&a=invite"), p, handler);
    }

    /**
     * Sends both the invite id and gid, while rejectGroupInvite sends only the id.
     */
    public static RequestHandle joinGroup(Context context, int id, int gid, ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        p.put("id", id);
        p.put("gid", gid);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=app&m=Community&a=agree"), p, handler);
    }

    /**
     * Only the invite id is sent.
     */
    public static RequestHandle rejectGroupInvite(Context context, int id, ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        p.put("id", id);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=app&m=Community&a=refuse"), p, handler);
    }

    /**
     * check user is or not login
     */
    public static RequestHandle checkSession(Context context, ApiResponseHandler handler) {
        // The cached sid is the only thing checked. With none cached, the body is just os=android,
        // which the server receives as a request with no session.
        RequestParams p = createSessionParams(context);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=Login&a=checklogin"), p, handler);
    }

    /**
     * cid is always sent and posts to the userCity action.
     */
    public static RequestHandle fetchRegionDetail(Context context, int cid, ApiResponseHandler handler) {
        RequestParams p = createSessionParams(context);
        p.put("cid", cid);
        return new ApiClient().post(context, ApiUrls.buildUrl("index.php?g=App&m=Home&a=userCity"), p, handler);
    }
}
