/*
 * Robolectric tests of SdkUtils: account-name classification across its four outcomes, and network
 * availability following the shadow ConnectivityManager's active network.
 */
package com.yy.udbauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class SdkUtilsTest {
    @Test
    public void userTypeFollowsTheAccountName() {
        assertEquals(1, SdkUtils.getUserType("13800138000"));
        // Eleven digits not starting with 1, or twelve digits starting with 1, miss the mobile
        // pattern and fall to the all-digit case.
        assertEquals(3, SdkUtils.getUserType("23800138000"));
        assertEquals(3, SdkUtils.getUserType("138001380001"));
        assertEquals(2, SdkUtils.getUserType("user@example.com"));
        // An underscore defeats both the @ and the all-digit rules, so 0; empty and null take the
        // early return.
        assertEquals(0, SdkUtils.getUserType("user_name"));
        assertEquals(0, SdkUtils.getUserType(""));
        assertEquals(0, SdkUtils.getUserType(null));
    }

    @Test
    public void networkIsAvailableOnlyWhenTheActiveNetworkIsConnected() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadow reports a connected Wi-Fi network as the active one.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(SdkUtils.isNetworkAvailable(context));

        // Clearing the active network makes getActiveNetworkInfo return null.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(SdkUtils.isNetworkAvailable(context));
    }
}
