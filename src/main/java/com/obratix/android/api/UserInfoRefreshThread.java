/*
 * Refreshes the signed-in user's auth once a minute while running stays true. A successful refresh
 * copies the new name and avatars into the user, stores them through userinfoStorage and stops the
 * loop. Error codes -101 and 500002 report the error, drop the user's uid from the cached list,
 * clear the user, notify the account callback and stop. Network failures and other codes leave
 * running set, so another try follows a minute later.
 */
package com.obratix.android.api;

import android.content.Context;

import com.obratix.android.ObraTix;
import com.obratix.android.model.AppConfig;
import com.obratix.android.model.UserParcelable;
import com.obratix.android.model.UserinfoCache;
import com.obratix.android.utils.CommonUtils;

import java.io.IOException;

import org.apache.http.HttpException;

/**
 * 用户信息刷新Thread
 * 
 */
public final class UserInfoRefreshThread extends UserInfoThreadBase {
    
    public UserInfoRefreshThread(final Context ctx, final UserParcelable parcelable) {
        super(ctx, parcelable);
    }

    @Override
    public final void run() {
        while ( running ) {
            try {
                Thread.sleep(1000 * 60);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }

            // Checked again after the sleep, so a stop set during the wait skips the refresh.
            if ( !running ) {
                break;
            }
            
            try {
                final ObraTixAuth auth = CommonUtils.ApiHelper.refreshAuth(this.context, this.user.access_token, this.refreshToken);
                this.user.nickname = auth.mUName;
                this.user.avatar = auth.mAvatar;
                this.user.s_avatar = auth.mBig_Avatar;
                this.applyAuth(this.user, auth);
                this.userinfoStorage.updateUserWithUid(this.user, auth);
                running = false;
            } catch (final ObraTixExceptionCode e) {
                e.printStackTrace();
                if (e.mCode == -101 || e.mCode == 500002) {
                    this.deviceUtils = new DeviceUtils(this.context, AppConfig.platformId, AppConfig.gameId, AppConfig.appKey, "", AppConfig.defaultLoginMode, AppConfig.versionName, AppConfig.distributor, AppConfig.sdkChannelType);
                    this.deviceUtils.reportError(1, this.user.username, e.mCode);
                    
                    final UserinfoCache cache = this.userinfoStorage.getUserinfoCache();
                    // The uid is converted to a string before removal because the cache list is
                    // matched against that string. The cache is saved back right after.
                    cache.mUserinfoUidList.remove(String.valueOf(this.user.uid));
                    this.userinfoStorage.saveUserinfoCache(cache);
                    this.clearUser();
                    if ( ObraTix.mAccountCallBack != null ) {
                        ObraTix.mAccountCallBack.onAccountInvalid();
                    }
                    running = false;
                }
            } catch (final HttpException e) {
                e.printStackTrace();
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
    }
}
