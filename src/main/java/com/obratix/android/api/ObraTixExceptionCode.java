/*
 * Login failure with a code: either a non-zero server code or one of the negative local codes for
 * network failure and bad response.
 */
package com.obratix.android.api;

/**
 * 服务器返回的错误码及错误信息
 *
 * 不受检，接口方法不声明异常也能把登录失败交给调用者
 */
public class ObraTixExceptionCode extends RuntimeException {

    private static final long serialVersionUID = 2809373467362128440L;

    /** 返回内容不是服务器的JSON，不能说明域名有问题 */
    public static final int CODE_BAD_RESPONSE = -10001;
    /** 网络失败 */
    public static final int CODE_NETWORK = -10000;

    /** 错误码 */
    public final int mCode;

    public ObraTixExceptionCode(final String message) {
        // Message-only failures default to CODE_NETWORK; SdkApiImpl uses this constructor for HTTP
        // and IO errors.
        this(CODE_NETWORK, message);
    }

    public ObraTixExceptionCode(final int code, final String message) {
        super(message);
        this.mCode = code;
    }
}
