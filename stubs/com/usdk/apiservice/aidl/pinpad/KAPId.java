package com.usdk.apiservice.aidl.pinpad;

import java.util.Objects;

/** Stand-in for the USDK key access partition id: region and KAP number. */
public class KAPId {

    private final int regionId;
    private final int kapNum;

    public KAPId(int regionId, int kapNum) {
        this.regionId = regionId;
        this.kapNum = kapNum;
    }

    public int getRegionId() {
        return regionId;
    }

    public int getKapNum() {
        return kapNum;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof KAPId && ((KAPId) o).regionId == regionId && ((KAPId) o).kapNum == kapNum;
    }

    @Override
    public int hashCode() {
        return Objects.hash(regionId, kapNum);
    }

    @Override
    public String toString() {
        return "KAP(" + regionId + ":" + kapNum + ")";
    }
}
