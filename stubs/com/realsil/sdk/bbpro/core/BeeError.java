// Stands in for the Realsil SDK's BeeError: the result code of a request (0 = accepted).
package com.realsil.sdk.bbpro.core;

public class BeeError {
    public static final int SUCCESS = 0, NOT_CONNECTED = 1, INVALID_PARAMETER = 2, NOT_SUPPORTED = 3;
    public final int code;

    public BeeError(int code) { this.code = code; }

    public int getCode() { return code; }

    @Override
    public String toString() { return "BeeError{code=" + code + "}"; }
}
