/*
 * Builds and fully sets up MainActivity under Robolectric. It then prints the URL the bridge's
 * WebView last loaded and the names of the plugins held in the bridge's private plugins map.
 */
package com.ralvilor.app;

import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.Bridge;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts MainActivity as Android's launcher would, with Robolectric as the host. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Bridge bridge = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge();
        // Bridge keeps its plugins map private, so it is read by reflection, and setAccessible has
        // to run before get.
        Field plugins = Bridge.class.getDeclaredField("plugins");
        plugins.setAccessible(true);
        System.out.println("WebView loaded " + shadowOf(bridge.getWebView()).getLastLoadedUrl());
        System.out.println("Plugins loaded " + ((java.util.Map<?, ?>) plugins.get(bridge)).keySet());
    }
}
