/*
 * Carries BCProtocol's messages over USB bulk transfers. Both sendMessage and receiveMessage call
 * connect first, which opens the link on demand and caches the connection and its two endpoints in
 * fields, so later calls reuse them. While no device qualifies, each call scans again and returns
 * SERIAL_NOT_OPEN.
 */
package com.belrelia.dtefmobile.smartpos;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.belrelia.dtefmobile.CDTEFMobile;

/**
 * BCProtocol over a USB bulk link to the pinpad: the first attached device with a bulk IN and a
 * bulk OUT endpoint, opened on the first message sent.
 */
public class UsbBCProtocol extends BCProtocol {

    private final Context context;
    private UsbDeviceConnection connection;
    private UsbEndpoint in;
    private UsbEndpoint out;

    public UsbBCProtocol(Context context, CDTEFMobile tef) {
        super(tef);
        this.context = context;
    }

    /**
     * Takes, per interface, the last bulk IN and the last bulk OUT endpoint listed. The first
     * interface that has both, whose device opens and whose claim succeeds (forcing off any kernel
     * driver), becomes the link.
     */
    private boolean connect() {
        if (connection != null) {
            return true;
        }
        UsbManager usb = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        for (UsbDevice device : usb.getDeviceList().values()) {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface usbInterface = device.getInterface(i);
                UsbEndpoint bulkIn = null, bulkOut = null;
                for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
                    UsbEndpoint endpoint = usbInterface.getEndpoint(e);
                    if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        continue;
                    }
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        bulkIn = endpoint;
                    } else {
                        bulkOut = endpoint;
                    }
                }
                if (bulkIn == null || bulkOut == null) {
                    continue;
                }
                UsbDeviceConnection opened = usb.openDevice(device);
                // A device that will not open or cannot be claimed is passed over, and the scan
                // goes on.
                if (opened != null && opened.claimInterface(usbInterface, true)) {
                    connection = opened;
                    in = bulkIn;
                    out = bulkOut;
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected int sendMessage(byte[] data) {
        if (!connect()) {
            return SERIAL_NOT_OPEN;
        }
        // Only a transfer that moves the whole buffer counts as sent; a short write or a negative
        // failure result gives SERIAL_ERROR.
        return connection.bulkTransfer(out, data, data.length, TIMEOUT_DEFAULT) == data.length
                ? SERIAL_OK : SERIAL_ERROR;
    }

    @Override
    protected int receiveMessage(byte[] data, int timeoutMiliseconds) {
        if (!connect()) {
            return SERIAL_NOT_OPEN;
        }
        int received = connection.bulkTransfer(in, data, data.length, timeoutMiliseconds);
        // Zero bytes and negative results, such as a timeout, both become SERIAL_NO_DATA;
        // otherwise the result is the byte count, at most data.length.
        return received > 0 ? received : SERIAL_NO_DATA;
    }
}
