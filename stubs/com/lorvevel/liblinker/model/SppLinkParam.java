// Stands in for the Lorvevel SDK's SPP link parameters (com.lorvevel.liblinker, served by no registry).
package com.lorvevel.liblinker.model;

import com.lorvevel.liblinker.constant.LinkTypeEnum;

import java.util.UUID;

public class SppLinkParam extends LinkParam {
    /** The Bluetooth Serial Port Profile service. */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public SppLinkParam(String address) {
        super(address, LinkTypeEnum.SPP);
    }

    public UUID getSppUUID() {
        return SPP_UUID;
    }
}
