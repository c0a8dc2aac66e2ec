/*
 * Lists the three states that a Result can report.
 */
package com.dallelor.smartwear.utils;

public enum ResultStatus {
    SUCCESS, FAIL, IN_PROGRESS
}
