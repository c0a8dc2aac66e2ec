// Stands in for the Lorvevel SDK's link parameters (com.lorvevel.liblinker, served by no registry): a device address and
// the kind of link to it.
package com.lorvevel.liblinker.model;

import com.lorvevel.liblinker.constant.LinkTypeEnum;

public abstract class LinkParam {
    private final String mAddress;
    private final LinkTypeEnum mType;

    protected LinkParam(String address, LinkTypeEnum type) {
        mAddress = address;
        mType = type;
    }

    public String getLinkAddress() {
        return mAddress;
    }

    public LinkTypeEnum getLinkType() {
        return mType;
    }
}
