package com.usdk.apiservice.aidl.device;

/** Stand-in for the USDK device info: model, serial number, firmware and mode (3 = mock-up). */
public class DeviceInfo {

    private final String model;
    private final String serialNo;
    private final String firmwareVersion;
    private final int mode;

    public DeviceInfo(String model, String serialNo, String firmwareVersion, int mode) {
        this.model = model;
        this.serialNo = serialNo;
        this.firmwareVersion = firmwareVersion;
        this.mode = mode;
    }

    public String getModel() {
        return model;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public int getMode() {
        return mode;
    }
}
