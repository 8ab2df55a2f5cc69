/*
 * Makes Robolectric answer bindService for the USDK action's component with the given service
 * object, calling onServiceConnected at once, then re-initialises DeviceHelper on the application.
 * bind also binds the service, so tests get a connected helper.
 */
package com.alnolix.lar.apos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;

import com.usdk.apiservice.aidl.UDeviceService;

import org.robolectric.RuntimeEnvironment;

/** Registers a USDK stand-in as the service Robolectric binds, and binds DeviceHelper to it. */
public final class ApiService {

    private ApiService() {
    }

    public static UDeviceService register(UDeviceService service) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(UDeviceService.ACTION, UDeviceService.ACTION + ".Service"), service);
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
        DeviceHelper.me().unbindService();
        DeviceHelper.me().init(app);
        return service;
    }

    /**
     * register only makes the service reachable; bindService here connects synchronously because
     * of the direct-callback setting.
     */
    public static UDeviceService bind(UDeviceService service) {
        register(service);
        DeviceHelper.me().bindService();
        return service;
    }
}
