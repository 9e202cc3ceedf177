/*
 * Callback that OBTSDK.authorizeApplication hands to ApiClient before starting OBTActivity; when
 * the token exchange there fails, code -1 is reported as NO_INTERNET and other codes as
 * SDK_UNAUTHORIZED.
 */
package com.elnovik.sdk;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface OBTUserAuthorizationListener
{
    int SDK_UNAUTHORIZED = 1;
    int NO_INTERNET = 2;
    int APPLICATION_UNAUTHORIZED = 3;

    /**
     * Called upon successful authorization.
     */
    void onUserAuthorizationSuccess();
    /**
     * Called upon failed authorization.
     */
    void onUserAuthorizationFailed(@FailureCodes int failCode);

    @IntDef({SDK_UNAUTHORIZED, NO_INTERNET, APPLICATION_UNAUTHORIZED})
    @Retention(RetentionPolicy.SOURCE)
    @interface FailureCodes {}
}
