package com.obratix.android.api;

/**
 * 签名前的查询串及其签名
 */
public final class SignedQuery {

    /** 参与签名的查询串 */
    public String query;
    /** 签名 */
    public String sign;
}
