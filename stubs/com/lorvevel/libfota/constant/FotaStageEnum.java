// Stands in for the Lorvevel SDK's FOTA stage kinds (com.lorvevel.libfota, served by no registry): which part of the
// update an error comes from. The ordinal goes to the listeners.
package com.lorvevel.libfota.constant;

public enum FotaStageEnum {
    None, Query, Prepare, Erase, Program, Verify, Commit
}
