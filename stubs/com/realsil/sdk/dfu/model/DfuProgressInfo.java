// Stands in for the Realsil SDK's DfuProgressInfo: how far a firmware update has got.
package com.realsil.sdk.dfu.model;

public final class DfuProgressInfo {
    private final int totalProgress, currentFileIndex, maxFileCount, bytesSent, imageSize;

    public DfuProgressInfo(int currentFileIndex, int maxFileCount, int bytesSent, int imageSize) {
        this.currentFileIndex = currentFileIndex;
        this.maxFileCount = maxFileCount;
        this.bytesSent = bytesSent;
        this.imageSize = imageSize;
        totalProgress = imageSize == 0 ? 0 : (int) (100L * bytesSent / imageSize);
    }

    public int getTotalProgress() { return totalProgress; }
    public int getCurrentFileIndex() { return currentFileIndex; }
    public int getMaxFileCount() { return maxFileCount; }
    public int getBytesSent() { return bytesSent; }
    public int getImageSize() { return imageSize; }

    @Override
    public String toString() {
        return "DfuProgressInfo{" + totalProgress + "%, file " + (currentFileIndex + 1) + "/" + maxFileCount + ", " + bytesSent + "/" + imageSize + " bytes}";
    }
}
