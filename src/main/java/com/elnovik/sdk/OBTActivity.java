/*
 * Hosts the two SDK screens that OBTSDK launches in a new task: the extras select either the brush
 * connection fragment or the user token exchange, whose resulting URL is shown in a web fragment.
 * The chosen type is kept in a field so that back handling can differ per screen, and an optional
 * flag makes destruction shut down the Bluetooth manager.
 */
package com.elnovik.sdk;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

import unnamed.ApiClient;
import unnamed.BluetoothManager;
import unnamed.BrushFragment;
import unnamed.WebFragment;

public class OBTActivity extends FragmentActivity
{
    /**
     * Set once in onCreate from the type extra; onBackPressed switches on it, with 41 for brush
     * connection and 75 for user authorization.
     */
    private int obtType;
    private BrushFragment brushFragment;
    private WebFragment webFragment;
    private boolean closeSdkOnDestroy;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // load activity
        setContentView(R.layout.obt_activity);
        // Both extras must be present; a missing one, or a type other than 41 or 75, throws
        // IllegalArgumentException and aborts creation.
        if (getIntent().hasExtra("com.elnovik.sdk.extra_obt_type") && getIntent().hasExtra("com.elnovik.sdk.extra_obt_payload"))
        {
            obtType = getIntent().getIntExtra("com.elnovik.sdk.extra_obt_type", 0);
            String payload = getIntent().getStringExtra("com.elnovik.sdk.extra_obt_payload");
            // The payload carries the brush's mac address for type 41 and the bearer token for
            // type 75.
            switch (obtType)
            {
                case 41: // connect brush
                    showBrushScreen(payload);
                    break;
                case 75: // authorize user
                    exchangeUserToken(payload);
                    break;
                default:
                    throw new IllegalArgumentException("illegal extra!");
            }
        }
        else
        {
            throw new IllegalArgumentException("EXTRAS can not be empty");
        }
    }

    private void showBrushScreen(String macAddress)
    {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        brushFragment = BrushFragment.newInstance(macAddress);
        ft.replace(R.id.obt_activity_fragment_frame, brushFragment);
        ft.commit();
    }

    private void exchangeUserToken(String bearerToken)
    {
        // On failure, the error goes through ApiClient to the listener registered by
        // OBTSDK.authorizeApplication: error code -1 becomes NO_INTERNET and any other code
        // becomes SDK_UNAUTHORIZED.
        ApiClient.getInstance().fetchToken(bearerToken , new ApiClient.ApiCallback<String>(){
            @Override
            public void onSuccess(String url)
            {
                showWebScreen(url);
            }

            @Override
            public void onError(int code, String message)
            {
                if(code == -1)
                    ApiClient.getInstance().notifyAuthorizationFailed(OBTUserAuthorizationListener.NO_INTERNET);
                else
                    ApiClient.getInstance().notifyAuthorizationFailed(OBTUserAuthorizationListener.SDK_UNAUTHORIZED);
            }
        });
    }

    private void showWebScreen(String url){
        webFragment = new WebFragment();
        webFragment.loadUrl(url);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.obt_activity_fragment_frame, webFragment);
        ft.commit();
    }

    @Override
    public void onBackPressed()
    {
        switch (obtType)
        {
            case 75:
                // Back first walks the web view's history; the activity itself handles back only
                // when there is no web fragment, no web view or no earlier page.
                if(webFragment != null){
                    WebView wv = webFragment.getWebView();
                    if(wv != null && wv.canGoBack()){
                        wv.goBack();
                    }else{
                        super.onBackPressed();
                    }
                }else{
                    super.onBackPressed();
                }
                break;
            case 41:
                // After the default back handling, the connection listener is cleared before a
                // disconnect is requested on the shared BluetoothManager.
                super.onBackPressed();
                BluetoothManager.getInstance().setConnectionListener(null);
                BluetoothManager.getInstance().disconnect();
                break;
            default:
                super.onBackPressed();
                break;
        }
    }

    /**
     * Defaults to false; onDestroy shuts down the BluetoothManager singleton only when this is
     * set.
     */
    public void setCloseSdkOnDestroy(boolean closeSdkOnDestroy)
    {
        this.closeSdkOnDestroy = closeSdkOnDestroy;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (closeSdkOnDestroy)
        {
            BluetoothManager.getInstance().shutdown();
        }
    }
}
