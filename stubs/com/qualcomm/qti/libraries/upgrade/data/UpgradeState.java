// Stands in for the Qualcomm upgrade library's UpgradeState (not served by any registry).
package com.qualcomm.qti.libraries.upgrade.data;

/** Where the upgrade itself stands. */
public class UpgradeState {
    private boolean mIsUpgrading;
    private boolean mIsAborting;
    private boolean mMustAbort;
    private boolean mMustRestartUpgrade;
    private int mStartAttempts;

    public synchronized boolean isUpgrading() {
        return mIsUpgrading;
    }

    /** Sets it to update when it is expected; false otherwise. */
    public synchronized boolean setIsUpgrading(boolean expected, boolean update) {
        if (mIsUpgrading != expected) {
            return false;
        }
        mIsUpgrading = update;
        return true;
    }

    public void setIsAborting(boolean aborting) {
        mIsAborting = aborting;
    }

    public boolean mustAbort() {
        return mMustAbort;
    }

    public void setMustAbort(boolean mustAbort) {
        mMustAbort = mustAbort;
    }

    public boolean mustRestartUpgrade() {
        return mMustRestartUpgrade;
    }

    public void setMustRestartUpgrade(boolean mustRestart) {
        mMustRestartUpgrade = mustRestart;
    }

    public int getStartAttempts() {
        return mStartAttempts;
    }

    public void incrementStartAttempts() {
        mStartAttempts++;
    }

    public void resetStartAttempts() {
        mStartAttempts = 0;
    }
}
