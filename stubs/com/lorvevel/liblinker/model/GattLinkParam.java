// Stands in for the Lorvevel SDK's GATT link parameters (com.lorvevel.liblinker, served by no registry).
package com.lorvevel.liblinker.model;

import com.lorvevel.liblinker.constant.LinkTypeEnum;

public class GattLinkParam extends LinkParam {
    public GattLinkParam(String address) {
        super(address, LinkTypeEnum.GATT);
    }
}
