package com.ralvilor.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate so the bridge loads this plugin when it is created.
        registerPlugin(ServiceWorker.class);
        super.onCreate(savedInstanceState);
    }
}
