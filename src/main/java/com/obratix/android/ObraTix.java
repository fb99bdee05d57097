/*
 * Static holder for the game-supplied account callback; being static, one value is shared by the
 * whole process until it is replaced.
 */
package com.obratix.android;

/**
 * SDK入口，保存游戏设置的回调
 */
public final class ObraTix {

    /** 账号回调，账号失效时通知游戏 */
    public static AccountCallBack mAccountCallBack;

    public interface AccountCallBack {
        /** 登录信息已失效，需要重新登录 */
        void onAccountInvalid();
    }
}
