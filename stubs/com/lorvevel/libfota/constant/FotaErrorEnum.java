// Stands in for the Lorvevel SDK's FOTA errors (com.lorvevel.libfota, served by no registry). The ordinal is the error
// code the listeners get; USER_CANCELLED is 9, the code the update screens take for an abort.
package com.lorvevel.libfota.constant;

public enum FotaErrorEnum {
    UNKNOWN,
    CONNECTION_ERROR,
    EXCEPTION,
    INTERRUPTED,
    DEVICE_CANCELLED_FOTA_FAIL,
    PARTNER_NOT_FOUND,
    IMAGE_TOO_LARGE,
    INTEGRITY_CHECK_FAIL,
    RESPONSE_TIMEOUT,
    USER_CANCELLED
}
