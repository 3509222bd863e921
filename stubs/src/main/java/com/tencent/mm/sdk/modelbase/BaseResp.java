// Stand-in for the old WeChat SDK com.tencent.mm.sdk (not served by any registry): WeChat's answer;
// errCode 0 = done, -1 = error, -2 = cancelled by the user; type 5 = payment.
package com.tencent.mm.sdk.modelbase;

/**
 * Concrete here, taking its type in the constructor, unlike the SDK, where BaseResp is abstract
 * and subclasses such as PayResp give getType.
 */
public class BaseResp {
    public int errCode;
    private final int type;

    public BaseResp(int type, int errCode) {
        this.type = type;
        this.errCode = errCode;
    }

    public int getType() {
        return type;
    }
}
