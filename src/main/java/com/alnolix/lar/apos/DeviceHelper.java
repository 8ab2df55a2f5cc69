/*
 * Holds the one connection to the USDK device service for the app. init stores the application
 * context, bindService binds and then blocks on a latch until onServiceConnected stores the
 * binder, and the getters pass each call to that service object. Registered listeners hear every
 * connect and disconnect after the helper has updated its own state. A getter called while no
 * service is connected throws NullPointerException.
 */
package com.alnolix.lar.apos;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.usdk.apiservice.aidl.UDeviceService;
import com.usdk.apiservice.aidl.cardreader.UCardReader;
import com.usdk.apiservice.aidl.device.UDeviceManager;
import com.usdk.apiservice.aidl.emv.UEMV;
import com.usdk.apiservice.aidl.paramfile.UParamFile;
import com.usdk.apiservice.aidl.pinpad.KAPId;
import com.usdk.apiservice.aidl.pinpad.UPinpad;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Binds the USDK device service and hands out its devices; listeners hear of the connection. */
public final class DeviceHelper implements ServiceConnection {

    private static final Logger LOG = LoggerFactory.getLogger("DeviceHelper");
    /**
     * A single shared instance, reached through me().
     */
    private static final DeviceHelper INSTANCE = new DeviceHelper();
    private static final long BIND_TIMEOUT_SECONDS = 10;

    /**
     * Copy-on-write, so the callbacks can go through the list while another thread adds a
     * listener.
     */
    private final List<ServiceConnection> listeners = new CopyOnWriteArrayList<>();
    private Context context;
    private volatile UDeviceService service;
    /**
     * Replaced on each bind, so the countdown of an earlier connection cannot release a new wait.
     */
    private volatile CountDownLatch connected = new CountDownLatch(1);

    private DeviceHelper() {
    }

    public static DeviceHelper me() {
        return INSTANCE;
    }

    public void init(Context context) {
        // Prefers the application context, so the binding does not hang on a short-lived
        // component.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void addConnectionListener(ServiceConnection listener) {
        // The same listener object is added only once.
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    /** Binds the service and waits for it; false when it can't be bound. */
    public boolean bindService() {
        // Already connected: no second binding.
        if (service != null) return true;
        connected = new CountDownLatch(1);
        Intent intent = new Intent(UDeviceService.ACTION).setPackage(UDeviceService.ACTION);
        try {
            if (!context.bindService(intent, this, Context.BIND_AUTO_CREATE)) return false;
            // The result of await is not used; success is judged by whether onServiceConnected has
            // set the service.
            connected.await(BIND_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException | SecurityException e) {
            LOG.error("bindService: ", e);
        }
        // False on timeout or interruption, and when bindService threw SecurityException.
        return service != null;
    }

    public void unbindService() {
        if (service == null) return;
        // Cleared before unbinding, so getters fail at once rather than reach a service that is
        // going away.
        service = null;
        context.unbindService(this);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // The binder must be the UDeviceService object itself; any other binder makes this cast
        // throw.
        service = (UDeviceService) binder;
        // Releases the thread waiting in bindService.
        connected.countDown();
        for (ServiceConnection listener : listeners) listener.onServiceConnected(name, binder);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        service = null;
        for (ServiceConnection listener : listeners) listener.onServiceDisconnected(name);
    }

    public UDeviceManager getDeviceManager() {
        // Each getter passes the call to the connected service and throws NullPointerException
        // while service is null.
        return service.getDeviceManager();
    }

    public UParamFile getParamFile(String owner, String name) {
        return service.getParamFile(owner, name);
    }

    public UPinpad getPinpad(KAPId kap, int keySystem, String deviceName) {
        return service.getPinpad(kap, keySystem, deviceName);
    }

    public UCardReader getCardReader() {
        return service.getCardReader();
    }

    public UEMV getEMV() {
        return service.getEMV();
    }

    /** The keys pressed on the device's keypad, in order. */
    public BlockingQueue<Integer> getKeypad() {
        return service.getKeypad();
    }
}
