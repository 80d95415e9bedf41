package com.orange.sugu;

import android.os.Bundle;
import com.getcapacitor.BridgeActivity;
import com.orange.sugu.ocd.ocrypto.OCryptoPlugin;

/** Capacitor shell: the web app talks to native code through the registered plugins. */
public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(OCryptoPlugin.class); // before super.onCreate(), which creates the bridge
        super.onCreate(savedInstanceState);
    }
}
