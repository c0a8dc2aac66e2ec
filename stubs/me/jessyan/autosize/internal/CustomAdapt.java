// Stands in for AndroidAutoSize's CustomAdapt (a screen that picks its own design size for density
// scaling): the interface a screen implements.
package me.jessyan.autosize.internal;

public interface CustomAdapt {
    boolean isBaseOnWidth();

    float getSizeInDp();
}
