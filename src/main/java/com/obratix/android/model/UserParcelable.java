/*
 * Serializable record of one account's identity, credentials, tokens and login timing, which
 * UserStorage and UserinfoStorage persist through CacheSerializer. clone builds a field-by-field
 * copy as a new instance, and toString lists the fields as text.
 */
package com.obratix.android.model;

import java.io.Serializable;

/**   
 * 用户信息结构体
 */
public class UserParcelable implements Serializable {

    /** 用户ID */
    public int uid;
    /** 用户名 */
    public String username;
    /** 用户密码 */
    public String password;
    /** 用户昵称 */
    public String nickname;
    /** 原始密码 */
    public String original_password;
    /** 访问密钥 */
    public String access_token;
    /** 用户头像URL */
    public String avatar;
    /** 用户小头像URL */
    public String s_avatar;
    /** 刷新密钥 */
    public String refresh_token;
    /** 激活状态 */
    public String activation;
    /** 最后一次登录时间（毫秒时间戳） */
    public long last_login_time;
    /** 密钥过期时间 */
    public long expire_in;
    /** 是否为快速注册 */
    public boolean is_fast_reg;
    /** 是否为原密码 */
    public boolean is_original_password;
    
    /**
     * Copied by clone but not included in toString.
     */
    public String remember_passwrod;
    
    /**
     * An explicit serialVersionUID keeps stored serialized records readable after recompiling, as
     * long as field changes stay serialization-compatible.
     */
    public static final long serialVersionUID = -4631826264873064818L;

    /**
     * Copies every field onto a new instance instead of calling super.clone, so the class needs no
     * Cloneable and no CloneNotSupportedException can arise; String references are shared, which
     * is harmless because Strings are immutable.
     */
    @Override
    public UserParcelable clone() {
        UserParcelable user = new UserParcelable();
        user.uid = this.uid;
        user.username = this.username;
        user.nickname = this.nickname;
        user.password = this.password;
        user.original_password = this.original_password;
        user.access_token = this.access_token;
        user.avatar = this.avatar;
        user.s_avatar = this.s_avatar;
        user.refresh_token = this.refresh_token;
        user.activation = this.activation;
        user.last_login_time = this.last_login_time;
        user.expire_in = this.expire_in;
        user.is_fast_reg = this.is_fast_reg;
        user.is_original_password = this.is_original_password;
        user.remember_passwrod = this.remember_passwrod;
        return user;
    }

    /**
     * Declared final so subclasses cannot change this text.
     */
    @Override
    public final String toString() {
        return "UserParcelable [uid=" + uid + ", username=" + username + ", password=" + password + ", nickname="
                + nickname + ", original_password=" + original_password + ", access_token=" + access_token
                + ", avatar=" + avatar + ", s_avatar=" + s_avatar + ", refresh_token=" + refresh_token + ", activation="
                + activation + ", last_login_time=" + last_login_time + ", expire_in=" + expire_in + ", is_fast_reg="
                + is_fast_reg + ", is_original_password=" + is_original_password + "]";
    }

}
