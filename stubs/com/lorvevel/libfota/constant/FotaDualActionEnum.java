// Stands in for the Lorvevel SDK's two-bud actions (com.lorvevel.libfota, served by no registry).
package com.lorvevel.libfota.constant;

public enum FotaDualActionEnum {
    UNKNOWN, StartFota, RestoreNewFileSystem, TwsCommit, FotaComplete, UpdateNvr
}
