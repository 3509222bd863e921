/*
 * Each getter reads one key and parses it with a fresh Gson, and each saver serializes and commits
 * synchronously. Whether the "user" key is present is the login test behind isLoggedIn and
 * requireLogin. logout removes that key, clears SharedPrefsHelper and broadcasts LOGOUT_ACTION.
 * saveUserSid, saveLocation and saveUserInfo merge in stored data when the incoming key field is
 * empty.
 */
package com.ixtarex.zmyd.session;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixtarex.zmyd.MyApplication;
import com.ixtarex.zmyd.bean.SearchCityBean;
import com.ixtarex.zmyd.bean.StoreHomeBean;
import com.ixtarex.zmyd.bean.UserInfoBean;
import com.ixtarex.zmyd.bean.UserSidBean;
import com.ixtarex.zmyd.ui.activity.LoginActivity;
import com.ixtarex.zmyd.unit.SharedPrefsHelper;

import java.lang.reflect.Type;
import java.util.List;

/**
 * Stores the signed-in user, search history, saved cities, profile and store info as JSON strings
 * in the shared preferences returned by MyApplication.getAppPreferences(). An empty or missing key reads back as
 * null.
 */
public class SessionCache {

	/**
	 * Action of the broadcast sent by logout. Receivers must register for exactly this string.
	 */
	public static final String LOGOUT_ACTION = "cn.shuiying.f_shop.action.OGOUTlogout";

	/**
	 * 读取用户Sid
	 */
	public static UserSidBean getUserSid() {
		SharedPreferences shareUser = MyApplication.getAppPreferences();

		String beanJson = shareUser.getString("user", "");
		if (TextUtils.isEmpty(beanJson)) {
			return null;
		} else {
			Gson gson = new Gson();
			return gson.fromJson(beanJson, UserSidBean.class);
		}
	}

	public static void saveUserSid(UserSidBean bean) {

		// An empty sid takes the stored one, so an update without a sid keeps the session. This
		// changes the caller's bean. With nothing stored, the empty sid is written.
		if (TextUtils.isEmpty(bean.sid)) {
			UserSidBean oldBean = getUserSid();
			if (oldBean != null) {
				bean.sid = oldBean.sid;
			}
		}

		SharedPreferences recordInfo = MyApplication.getAppPreferences();

		SharedPreferences.Editor edit = recordInfo.edit();

		String beanJson = new Gson().toJson(bean);
		edit.putString("user", beanJson);
		edit.commit();
		edit.clear();
	}

	public static boolean isLoggedIn() {
		return getUserSid() != null;
	}

	/**
	 * 检查是否登陆
	 */
	public static boolean requireLogin(Context context) {
		// Starts LoginActivity without waiting for it and returns false so the caller can stop. It
		// returns true when a user is stored.
		if (getUserSid() == null) {
			context.startActivity(new Intent(context, LoginActivity.class));
			return false;
		} else {
			return true;
		}

	}

	public static void logout(Context context) {
		SharedPreferences recordInfo = MyApplication.getAppPreferences();
		SharedPreferences.Editor edit = recordInfo.edit();
		// Putting null removes the key, so getUserSid then returns null. "userinfo" is left for
		// clearUserInfo.
		edit.putString("user", null);
		edit.commit();
		edit.clear();
		SharedPrefsHelper.clear();

		// Sent after the commit, so receivers that read SessionCache already see the logged-out
		// state.
		context.sendBroadcast(new Intent(LOGOUT_ACTION));
	}

	public static String getSearchHistory() {
		SharedPreferences shareUser = MyApplication.getAppPreferences();

		// Unlike the other getters, this returns "" rather than null when nothing is saved.
		String beanJson = shareUser.getString("history", "");
		return beanJson;

	}

	public static void saveSearchHistory(String history) {
		SharedPreferences recordInfo = MyApplication.getAppPreferences();

		SharedPreferences.Editor edit = recordInfo.edit();
		edit.putString("history", history);
		edit.commit();
		edit.clear();
	}

	public static boolean hasLocation() {
		return getLocation() != null;
	}

	/**
	 * 读取保存的城市
	 */
	public static List<SearchCityBean> getLocation() {
		SharedPreferences shareUser = MyApplication.getAppPreferences();

		String beanJson = shareUser.getString("location", "");
		if (TextUtils.isEmpty(beanJson)) {
			return null;
		} else {
			Gson gson = new Gson();

			// The anonymous TypeToken subclass keeps the generic element type, so Gson builds
			// SearchCityBean items.
			Type type = new TypeToken<List<SearchCityBean>>() {
			}.getType();
			return gson.fromJson(beanJson, type);
		}
	}

	public static void saveLocation(List<SearchCityBean> searchCityBeans) {
		// Requires a non-empty list. If the first city has no name, its region_id and name are
		// copied from the stored first city, and entries after it are written as given.
		if (TextUtils.isEmpty(searchCityBeans.get(0).name)) {
			List<SearchCityBean> oldCityBeans = getLocation();
			if (oldCityBeans != null) {
				searchCityBeans.get(0).region_id = oldCityBeans.get(0).region_id;
				searchCityBeans.get(0).name = oldCityBeans.get(0).name;
			}
		}

		SharedPreferences recordInfo = MyApplication.getAppPreferences();

		SharedPreferences.Editor edit = recordInfo.edit();

		String beanJson = new Gson().toJson(searchCityBeans);
		edit.putString("location", beanJson);
		edit.commit();
		edit.clear();
	}

	/**
	 * 读取用户信息
	 */
	public static UserInfoBean getUserInfo() {
		SharedPreferences shareUser = MyApplication.getAppPreferences();

		String beanJson = shareUser.getString("userinfo", "");
		if (TextUtils.isEmpty(beanJson)) {
			return null;
		} else {
			Gson gson = new Gson();
			return gson.fromJson(beanJson, UserInfoBean.class);
		}
	}

	public static void saveUserInfo(UserInfoBean bean) {

		// An empty username swaps in the whole stored bean, so the write stores the old data again
		// and every field of the incoming bean is dropped. With nothing stored, the incoming bean
		// is written.
		if (TextUtils.isEmpty(bean.username)) {
			UserInfoBean oldBean = getUserInfo();
			if (oldBean != null) {
				bean = oldBean;
			}
		}

		SharedPreferences recordInfo = MyApplication.getAppPreferences();

		SharedPreferences.Editor edit = recordInfo.edit();

		String beanJson = new Gson().toJson(bean);
		edit.putString("userinfo", beanJson);
		edit.commit();
		edit.clear();
	}

	public static void clearUserInfo() {
		SharedPreferences recordInfo = MyApplication.getAppPreferences();
		SharedPreferences.Editor edit = recordInfo.edit();
		// Removes the key, so getUserInfo returns null afterwards.
		edit.putString("userinfo", null);
		edit.commit();
		edit.clear();
	}

	public static boolean isMember(){
		// Requires saved user info, since getUserInfo returns null when none is stored. A
		// member_type of 0 means not a member and any other value means a member.
		if (getUserInfo().member_type == 0) {
			return false;
		}
		return true;
	}
	/**
	 * 读取店铺信息
	 */
	public static StoreHomeBean.StoreInfoBean getStoreInfo() {
		SharedPreferences shareUser = MyApplication.getAppPreferences();

		String beanJson = shareUser.getString("storeinfo", "");
		if (TextUtils.isEmpty(beanJson)) {
			return null;
		} else {
			Gson gson = new Gson();
			return gson.fromJson(beanJson, StoreHomeBean.StoreInfoBean.class);
		}
	}

	/**
	 * Overwrites the stored store info with no merge.
	 */
	public static void saveStoreInfo(StoreHomeBean.StoreInfoBean bean) {
		SharedPreferences recordInfo = MyApplication.getAppPreferences();

		SharedPreferences.Editor edit = recordInfo.edit();

		String beanJson = new Gson().toJson(bean);
		edit.putString("storeinfo", beanJson);
		edit.commit();
		edit.clear();
	}
}
