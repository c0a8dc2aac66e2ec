// Stands in for the Lorvevel SDK's single-bud actions (com.lorvevel.libfota, served by no registry).
package com.lorvevel.libfota.constant;

public enum FotaSingleActionEnum {
    UNKNOWN, StartFota, RestoreNewFileSystem, Commit, FotaComplete, UpdateNvr
}
