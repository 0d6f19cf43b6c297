package com.ralvilor.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate so the bridge loads these plugins when it is created.
        registerPlugin(ServiceWorker.class);
        registerPlugin(Downloader.class);
        super.onCreate(savedInstanceState);
    }
}
