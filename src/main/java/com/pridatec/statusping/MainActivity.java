/*
 * Capacitor host activity that registers StoreBillingPlugin before super.onCreate, where the
 * bridge loads its plugins.
 */
package com.pridatec.statusping;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(StoreBillingPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
