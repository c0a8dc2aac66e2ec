// Stands in for the Realsil SDK's common type of the requests sent with VendorModelClient.sendAppReq.
package com.realsil.sdk.bbpro.core;

public abstract class AppReq {
}
