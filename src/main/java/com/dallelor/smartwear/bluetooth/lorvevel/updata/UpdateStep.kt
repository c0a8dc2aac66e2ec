package com.dallelor.smartwear.bluetooth.lorvevel.updata

// 表示当前升级状态的枚举
enum class UpdateStep {
    /**
     * Three update stages; none of them marks completion or failure.
     */
    LastVersion,  // 检测到已经是最新固件
    NewVersion,   // 检测到有新的固件
    Updating,     // 升级中
}
