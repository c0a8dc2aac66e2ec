// Stands in for the Qualcomm upgrade library's UpgradeMessageListener (not served by any registry).
package com.qualcomm.qti.libraries.upgrade.messages;

public interface UpgradeMessageListener {
    void onSent();
}
