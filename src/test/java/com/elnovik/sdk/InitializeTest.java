/*
 * Checks that initializing the SDK creates its SQLite database with Handle, Session and Event
 * tables, and leaves Bluetooth usable with no nearby brushes and the SDK not yet authorized. It
 * also checks that initialize throws SecurityException once BLUETOOTH_ADMIN is removed from the
 * app's requested permissions.
 */
package com.elnovik.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.SdkTestSupport;

@RunWith(RobolectricTestRunner.class)
public class InitializeTest {

    @Test
    public void initializeSetsUpStorageAndBluetooth() throws Exception {
        SdkTestSupport.initialize();

        // Opens the SDK's database file read-only; the query counts 3 only when all three tables
        // exist.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(SdkTestSupport.app().getDatabasePath("ORAL_B_SDK_DATABASE").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name IN ('Handle','Session','Event')", null);
        assertEquals(3, c.getCount());
        c.close();
        db.close();
        assertFalse(OBTSDK.isSdkAuthorized());
        assertTrue(OBTSDK.isBluetoothAvailableAndEnabled());
        // A fresh SDK has scanned nothing, so the nearby list is empty but not null.
        assertTrue(OBTSDK.getNearbyToothbrushes().isEmpty());
    }

    @Test
    public void initializeWithoutAPermissionThrows() throws Exception {
        SdkTestSupport.initialize();
        // Robolectric's mutable package info lets the test drop one requested permission before
        // initializing again.
        PackageInfo info = shadowOf(SdkTestSupport.app().getPackageManager()).getInternalMutablePackageInfo(SdkTestSupport.app().getPackageName());
        List<String> permissions = new ArrayList<>(Arrays.asList(info.requestedPermissions));
        permissions.remove(Manifest.permission.BLUETOOTH_ADMIN);
        info.requestedPermissions = permissions.toArray(new String[0]);
        try {
            // The second initialize must check the permissions afresh and throw SecurityException.
            SdkTestSupport.initialize();
            fail("BLUETOOTH_ADMIN is missing");
        } catch (SecurityException expected) {
        }
    }
}
