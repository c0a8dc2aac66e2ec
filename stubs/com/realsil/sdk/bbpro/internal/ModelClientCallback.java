// Stands in for the Realsil SDK's ModelClientCallback: the base of the EQ and TTS model callbacks.
package com.realsil.sdk.bbpro.internal;

public abstract class ModelClientCallback {
}
