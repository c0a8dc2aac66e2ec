package com.dallelor.eqlibrary.qcgaialibrary;

/** A GAIA frame that cannot be built or read. */
public class GaiaException extends Exception {
    public GaiaException(String message) {
        super(message);
    }
}
