package com.elnovik.sdk;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import unnamed.ApiClient;
import unnamed.BluetoothManager;
import unnamed.BrushDevice;
import unnamed.Dao;
import unnamed.HandleManager;
import unnamed.Logger;
import unnamed.LoginResult;
import unnamed.NetworkUtils;
import unnamed.Preferences;
import unnamed.PreferenceKey;
import unnamed.SessionRecord;
import unnamed.SessionUploader;
import unnamed.StorageInitializer;

/**
 * This class initializes the sdk
 */
public final class OBTSDK
{
    private static BluetoothManager bluetoothManager;
    private static Context appContext;
    private static Preferences tokenStore;
    private static boolean scanning;
    private static String appId;
    private static String appKey;

    private OBTSDK(){}

    /**
     * This method initializes the SDK.
     * Throws {@link java.lang.SecurityException} if the manifest of the parent app does not
     * contain all required permissions.
     *
     * @param context the application context
     * @throws SecurityException if privilege missing
     * @throws NameNotFoundException if app id or app key can not be read from the manifest
     */
    public static void initialize(@NonNull Context context) throws SecurityException, NameNotFoundException, IllegalStateException
    {
        // The application context is kept rather than the caller's, so the static reference does
        // not hold an activity.
        OBTSDK.appContext = context.getApplicationContext();
        // These subsystems are set up before the permission check, so they are already initialized
        // even when the check below throws.
        Dao.initialize(appContext);
        Preferences.init(appContext);
        StorageInitializer.initialize(appContext);
        SessionUploader.initialize(appContext);
        HandleManager.createInstance(appContext);
        OBTSDK.bluetoothManager = BluetoothManager.getInstance();
        OBTSDK.tokenStore = Preferences.getInstance();

        //Check permissions
        boolean hasBluetoothPerm = appContext.getPackageManager().checkPermission(Manifest.permission.BLUETOOTH, appContext.getPackageName()) == PackageManager.PERMISSION_GRANTED;
        boolean hasBluetoothAdminPerm = appContext.getPackageManager().checkPermission(Manifest.permission.BLUETOOTH_ADMIN, appContext.getPackageName()) == PackageManager.PERMISSION_GRANTED;
        boolean hasNetworkPerm = appContext.getPackageManager().checkPermission(Manifest.permission.INTERNET, appContext.getPackageName()) == PackageManager.PERMISSION_GRANTED;
        // All three permissions are required; missing any one fails with SecurityException.
        if(hasBluetoothPerm && hasBluetoothAdminPerm && hasNetworkPerm)
        {
            try{
                ApplicationInfo ai = appContext.getPackageManager().getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
                Bundle bundle = ai.metaData;
                // No meta-data at all counts as the values not being found.
                if(bundle == null) throw new NameNotFoundException();
                // A missing meta-data entry leaves the value null, which makes authorizeSdk throw
                // IllegalStateException later.
                appId = bundle.getString("com.obt.sdk.ApplicationId");
                appKey = bundle.getString("com.obt.sdk.ApplicationKey");
            }catch (NameNotFoundException e){
                Logger.error("MARLO : App ID or App Key not available in Manifest");
                throw new NameNotFoundException("App ID or App Key not found in AndroidManifest. Please see documentation for more details.");
            }
        }
        else
        {
            throw new SecurityException("Missing Permission! Maybe you forgot to add all needed Permissions to the manifest?");
        }
    }

    /**
     * This method will perform the SDK authorization to the OBT Cloud. The authorization is done
     * with app id and app key provided through app manifest. The method is asynchronous
     * and results are given back using  the listener.
     *
     * @param listener the authorization listener
     * @throws IllegalStateException if app id and app key are missing. (Call {@link OBTSDK#initialize(Context)} first)
     */
    public static void authorizeSdk(OBTSdkAuthorizationListener listener) throws IllegalStateException
    {
        // Both values come only from initialize, so this check enforces that initialize ran first.
        if(appKey != null && appId != null)
        {
            ApiClient.getInstance().login(appKey, appId, new ApiClient.ApiCallback<LoginResult>()
            {
                @Override
                public void onSuccess(LoginResult loginResult)
                {
                    // The token is stored before the listener is told, so isSdkAuthorized already
                    // returns true inside onSdkAuthorizationSuccess.
                    tokenStore.putString(PreferenceKey.BEARER_TOKEN, loginResult.getToken());
                    if (listener != null)
                    {
                        listener.onSdkAuthorizationSuccess();
                    }
                    Logger.debug("MARLO : bearer token obtained");
                }

                @Override
                public void onError(int errorCode, String message)
                {
                    Logger.debug("MARLO : bearer token error " + message);
                    if (listener != null)
                    {
                        // Error code -1 means no connection; every other code is treated as
                        // unauthorized.
                        if (errorCode == -1){
                            listener.onSdkAuthorizationFailed(OBTSdkAuthorizationListener.NO_INTERNET);
                        }else{
                            listener.onSdkAuthorizationFailed(OBTSdkAuthorizationListener.UNAUTHORIZED);
                        }
                    }
                }
            });
        }
        else
        {
            throw new IllegalStateException("App ID or App Key not set. Have you forgot to call initialize first? Please see documentation for more details.");
        }
    }

    /**
     * This method is used for application authorization to the OBT Cloud. User information will be
     * obtained only upon authorization by the user.
     *
     * @param listener the OBTUserAuthorizationListener.
     * @throws IllegalStateException if the SDK is not authorized
     */
    public static void authorizeApplication(OBTUserAuthorizationListener listener) throws IllegalStateException
    {
        if(!OBTSDK.isSdkAuthorized()){
            throw new IllegalStateException("SDK authorization not found. Have you forgot to call authorizeSdk?");
        }
        String bearerToken = tokenStore.getString(PreferenceKey.BEARER_TOKEN);

        // The listener is registered before the activity starts, so failures from the token
        // exchange in OBTActivity can reach it.
        ApiClient.getInstance().setListener(listener);
        Intent i = new Intent(appContext, OBTActivity.class);
        i.putExtra("com.elnovik.sdk.extra_obt_type", 75);
        i.putExtra("com.elnovik.sdk.extra_obt_payload", bearerToken);
        // Required because the activity is started from the application context rather than from
        // an activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appContext.startActivity(i);
    }

    /**
     * Checks if SDK has user authorization available
     * @return True if user authorized app
     */
    public static boolean isAppAuthorizedByUser()
    {
        String userToken = tokenStore.getString(PreferenceKey.USER_TOKEN);
        String bearerToken = tokenStore.getString(PreferenceKey.BEARER_TOKEN);
        // Both tokens must be non-null and non-empty; an empty string counts as missing.
        return (bearerToken != null && bearerToken.length() > 0) && (userToken != null && userToken.length() > 0);
    }

    /**
     * Checks if SDK has app authorization available
     * @return True if app is authorized
     */
    public static boolean isSdkAuthorized()
    {
        return (tokenStore.getString(PreferenceKey.BEARER_TOKEN) != null && tokenStore.getString(PreferenceKey.BEARER_TOKEN).length() > 0);
    }

    /**
     * This method removes a previously set listener.
     */
    public static void removeOBTUserAuthorizationListener()
    {
        ApiClient.getInstance().clearListener();
    }

    /**
     * Returns <code>True</code> if bluetooth low energy is supported on the device and bluetooth is enabled.
     *
     * @return <code>True</code> if bluetooth feature exists and can be used.
     */
    public static boolean isBluetoothAvailableAndEnabled()
    {
        return bluetoothManager.isBleSupported() && bluetoothManager.isBluetoothEnabled();
    }

    /**
     * Enable bluetooth without asking the user.
     */
    public static void enableBluetooth()
    {
        bluetoothManager.enableBluetooth();
    }

    /**
     * Disable bluetooth without asking the user.
     */
    public static void disableBluetooth()
    {
        bluetoothManager.disableBluetooth();
    }

    /**
     * Starts the bluetooth scan.
     *
     * @throws IllegalStateException if SDK is not authorized.
     */
    public static void startScanning() throws IllegalStateException
    {
        if(!OBTSDK.isSdkAuthorized()){
            throw new IllegalStateException("SDK usage not authorized. Have you forgot to call authorizeSdk");
        }
        // The flag keeps repeated calls from restarting the scan; stopScanning always clears it
        // and forwards the stop.
        if (!scanning)
        {
            scanning = true;
            bluetoothManager.startScanning();
        }
    }

    public static void stopScanning()
    {
        scanning = false;
        bluetoothManager.stopScanning();
    }

    /**
     * Connects to a toothbrush.
     *
     * @param toothbrush the brush to connect.
     * @param shouldUpdateFirmware if <code>true</code>, the connection activity is launched even for a known brush
     * @throws IllegalStateException if SDK is not authorized.
     */
    public static void connectToothbrush(@NonNull OBTBrush toothbrush, boolean shouldUpdateFirmware) throws IllegalStateException
    {
        // The authorization check runs before the null check, so a null brush still throws when
        // the SDK is not authorized.
        if(!OBTSDK.isSdkAuthorized()){
            throw new IllegalStateException("SDK usage not authorized. Have you forgot to call authorizeSdk?");
        }

        // noop for toothbrush == null
        if(toothbrush == null) return;

        // An unknown brush, or any brush when a firmware update is requested, goes through the
        // connection screen; only known brushes connect directly.
        if (!isBrushKnown(toothbrush) || shouldUpdateFirmware)
        {
            // From here we have to launch the connection activity
            launchConnectActivity(toothbrush);
        }
        else
        {
            // From here we can connect immediately
            connectKnownBrush(toothbrush);
        }
    }

    /**
     * Sets a listener so the app developer can react on various brush events.
     *
     * @param obtBrushListener an obt brush listener
     */
    public static void setOBTBrushListener(OBTBrushListener obtBrushListener)
    {
        bluetoothManager.setListener(obtBrushListener);
    }

    /**
     * checks if a brush is already known
     *
     * @param toothbrush the OBTBrush
     * @return true, when the brush is known
     */
    public static boolean isBrushKnown(@NonNull OBTBrush toothbrush)
    {
        // A brush counts as known when a stored record exists for its mac address.
        return toothbrush != null && Dao.getHandleDao().findByMac(toothbrush.getMacAddress()) != null;
    }

    /**
     * Launches the connection activity
     *
     * @param toothbrush the toothbrush to connect
     */
    private static void launchConnectActivity(@NonNull OBTBrush toothbrush)
    {
        Intent i = new Intent(appContext, OBTActivity.class);
        // Type 41 selects the connect-brush screen in OBTActivity.
        i.putExtra("com.elnovik.sdk.extra_obt_type", 41);
        i.putExtra("com.elnovik.sdk.extra_obt_payload", toothbrush.getMacAddress());
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appContext.startActivity(i);
    }

    /**
     * Connects to a known brush directly
     *
     * @param toothbrush the toothbrush to connect
     */
    private static void connectKnownBrush(@NonNull OBTBrush toothbrush)
    {
        bluetoothManager.connect(toothbrush);
    }

    /**
     * Disconnect the toothbrush
     */
    public static void disconnectToothbrush()
    {
        bluetoothManager.disconnect();
    }

    public static boolean isConnected()
    {
        return bluetoothManager.isConnected();
    }

    public static boolean isScanning()
    {
        return bluetoothManager.isScanning();
    }

    /**
     * Returns the currently connected toothbrush or <code>Null</code>.
     *
     * @return the brush or null, when its not connected
     */
    public static OBTBrush getConnectedToothbrush()
    {
        BrushDevice handle = bluetoothManager.getConnectedBrush();
        // Builds a new OBTBrush on each call, including a record lookup by mac address.
        return handle == null ? null : new OBTBrush(handle);
    }

    /**
     * Returns a list of nearby toothbrushes
     *
     * @return a list of nearby toothbrushes
     */
    public static List<OBTBrush> getNearbyToothbrushes()
    {
        return bluetoothManager.getNearbyBrushes();
    }

    public static void fetchUserSessions(long updatedAfter, long updatedBefore, final OBTCloudListener listener) throws IllegalStateException
    {
        String userToken = tokenStore.getString(PreferenceKey.USER_TOKEN);
        String bearerToken = tokenStore.getString(PreferenceKey.BEARER_TOKEN);

        // Preferences gives "" for a token never stored, so an empty token counts as missing.
        if(bearerToken == null || bearerToken.isEmpty())
        {
            throw new IllegalStateException("Application not authorized! Forgot to call 'initialize'?");
        }
        if(userToken == null || userToken.isEmpty())
        {
            throw new IllegalStateException("Not authorized by user! Forgot to call 'authorizeApplication'?");
        }

        ApiClient.getInstance().fetchSessions(bearerToken, userToken, updatedAfter, updatedBefore, new ApiClient.ApiCallback<List<SessionRecord>>()
        {
            @Override
            public void onSuccess(List<SessionRecord> sessions)
            {
                List<OBTSession> result = new ArrayList<OBTSession>(sessions.size());
                for (SessionRecord sr : sessions)
                {
                    result.add(new OBTSession(sr));
                }
                if (listener != null)
                {
                    listener.onSessionsLoaded(result);
                }
            }

            @Override
            public void onError(int errorCode, String message)
            {
                if (listener != null)
                {
                    listener.onFailure(errorCode);
                }
            }
        });
    }

    public static void fetchUserSessions(long updatedAfter,  final OBTCloudListener listener) throws IllegalStateException
    {
        String userToken = tokenStore.getString(PreferenceKey.USER_TOKEN);
        String bearerToken = tokenStore.getString(PreferenceKey.BEARER_TOKEN);

        if(bearerToken == null || bearerToken.isEmpty())
        {
            throw new IllegalStateException("Application not authorized! Forgot to call 'initialize'?");
        }
        if(userToken == null || userToken.isEmpty())
        {
            throw new IllegalStateException("Not authorized by user! Forgot to call 'authorizeApplication'?");
        }

        // No upper bound is sent, so sessions updated after updatedAfter are requested without an
        // end limit.
        ApiClient.getInstance().fetchSessions(bearerToken, userToken, updatedAfter, null, new ApiClient.ApiCallback<List<SessionRecord>>()
        {
            @Override
            public void onSuccess(List<SessionRecord> sessions)
            {
                List<OBTSession> result = new ArrayList<OBTSession>(sessions.size());
                for (SessionRecord sr : sessions)
                {
                    result.add(new OBTSession(sr));
                }
                // Unlike the three-argument overload, the listener is not null-checked here, so
                // callers must pass one.
                listener.onSessionsLoaded(result);
            }

            @Override
            public void onError(int errorCode, String message)
            {
                listener.onFailure(errorCode);
            }
        });
    }

    public static boolean isBluetoothLowEnergySupported()
    {
        return bluetoothManager.isBleSupported();
    }

    /**
     * Returns the current network status.
     *
     * @param context required to fetch the current network status
     * @return <code>True</code> when device is connected to the internet.
     */
    public static boolean isOnline(Context context)
    {
        return NetworkUtils.isNetworkConnected(context);
    }

    /**
     * Returns the bluetooth state.
     *
     * @return <code>True</code> when bluetooth is enabled
     */
    public static boolean isBluetoothEnabled()
    {
        return bluetoothManager.isBluetoothEnabled();
    }

    /**
     * Asks the user to enable bluetooth.
     */
    public static void requestBluetoothActivation()
    {
        bluetoothManager.requestBluetoothActivation();
    }
}
