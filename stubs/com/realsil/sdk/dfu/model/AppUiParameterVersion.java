// Stands in for the Realsil SDK's version of the earbuds' application/UI parameter image.
package com.realsil.sdk.dfu.model;

public final class AppUiParameterVersion {
    private final String formatedVersion;

    public AppUiParameterVersion(String version) { formatedVersion = version; }

    public String getFormatedVersion() { return formatedVersion; }
}
