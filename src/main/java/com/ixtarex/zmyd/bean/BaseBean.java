/*
 * Common parent of the beans: toString serializes the object's fields to a JSON string, using a
 * new Gson instance on every call.
 */
package com.ixtarex.zmyd.bean;

import com.google.gson.Gson;

public class BaseBean {
    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
