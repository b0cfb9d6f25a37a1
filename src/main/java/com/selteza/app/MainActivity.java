/*
 * Launches the Capacitor bridge activity after registering three custom native plugins with it.
 */
package com.selteza.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(BluetoothPrinterPlugin.class);
        registerPlugin(AppUpdaterPlugin.class);
        registerPlugin(PaymentNotificationsPlugin.class);
        // Registration must come first, since super.onCreate builds the bridge from plugins
        // registered so far.
        super.onCreate(savedInstanceState);
    }
}
