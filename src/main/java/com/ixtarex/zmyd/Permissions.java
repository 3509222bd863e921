/*
 * Holds the custom permission string used for push messages.
 */
package com.ixtarex.zmyd;

/**
 * 应用自定义权限
 */
public final class Permissions {

  public static final class Permission {
    public static final String jpushMessagePermission = "com.ixtarex.zmyd.permission.JPUSH_MESSAGE";
  }

}
