/*
 * Thin wrapper over one private SharedPreferences file, opened through the application context so
 * a Prefs does not hold on to an Activity. Only strings are stored; writes use apply(), so later
 * reads in the same process see them at once while the disk write happens asynchronously.
 */
package com.pelnemex.vpnpro;

import android.content.Context;
import android.content.SharedPreferences;

final class Prefs {

    private final SharedPreferences sp;

    Prefs(Context context) {
        sp = context.getApplicationContext().getSharedPreferences("2crvpn", Context.MODE_PRIVATE);
    }

    String get(String key, String fallback) {
        return sp.getString(key, fallback);
    }

    void set(String key, String value) {
        sp.edit().putString(key, value).apply();
    }

    /**
     * Removes the seven WireGuard account keys in one edit but keeps KEY_SERVER, so the chosen
     * server survives clearing the account.
     */
    void clearAccount() {
        sp.edit()
                .remove(KEY_PRIVATE)
                .remove(KEY_PEER_PUBLIC)
                .remove(KEY_ADDR_V4)
                .remove(KEY_ADDR_V6)
                .remove(KEY_ENDPOINT_HOST)
                .remove(KEY_DEVICE_ID)
                .remove(KEY_TOKEN)
                .apply();
    }

    static final String KEY_PRIVATE = "wg_private";
    static final String KEY_PEER_PUBLIC = "wg_peer_public";
    static final String KEY_ADDR_V4 = "wg_addr_v4";
    static final String KEY_ADDR_V6 = "wg_addr_v6";
    static final String KEY_ENDPOINT_HOST = "wg_endpoint_host";
    static final String KEY_DEVICE_ID = "wg_device_id";
    static final String KEY_TOKEN = "wg_token";
    static final String KEY_SERVER = "selected_server";
}
