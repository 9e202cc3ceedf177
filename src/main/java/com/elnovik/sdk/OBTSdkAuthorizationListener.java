/*
 * Callback for OBTSDK.authorizeSdk: success follows storing the bearer token; on failure, error
 * code -1 is reported as NO_INTERNET and every other code as UNAUTHORIZED.
 */
package com.elnovik.sdk;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface OBTSdkAuthorizationListener
{
    /**
     * Called upon successful authorization.
     */
    void onSdkAuthorizationSuccess();

    /**
     * Called upon failed authorization
     */
    void onSdkAuthorizationFailed(@FailureCodes int failureCode);

    int UNAUTHORIZED = 1;
    int NO_INTERNET = 2;

    @IntDef({UNAUTHORIZED, NO_INTERNET})
    @Retention(RetentionPolicy.SOURCE)
    @interface FailureCodes {}


}
