// Stands in for the Lorvevel SDK's link types (com.lorvevel.liblinker, served by no registry).
package com.lorvevel.liblinker.constant;

public enum LinkTypeEnum {
    UNKNOWN, SPP, GATT
}
