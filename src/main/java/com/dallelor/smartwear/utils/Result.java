/*
 * Wraps an outcome as an immutable status, data and optional reason. Instances come only from the
 * three static factories, because both constructors are private. success and inProgress leave the
 * reason null; error is the only factory that attaches one.
 */
package com.dallelor.smartwear.utils;

public class Result<Data, Reason> {

    private final ResultStatus mStatus;
    private final Data mData;
    private final Reason mReason;


    public static <Data, Reason> Result<Data, Reason> success(Data data) {
        return new Result<>(ResultStatus.SUCCESS, data);
    }

    public static <Data, Reason> Result<Data, Reason> error(Data data, Reason reason) {
        return new Result<>(ResultStatus.FAIL, data, reason);
    }

    public static <Data, Reason> Result<Data, Reason> inProgress(Data data) {
        return new Result<>(ResultStatus.IN_PROGRESS, data);
    }

    private Result(ResultStatus mStatus, Data mData, Reason mReason) {
        this.mStatus = mStatus;
        this.mReason = mReason;
        this.mData = mData;
    }

    /**
     * The reason is set to null explicitly so that the final field is still assigned on this path.
     */
    private Result(ResultStatus mStatus, Data mData) {
        this.mStatus = mStatus;
        this.mReason = null;
        this.mData = mData;
    }

    public ResultStatus getStatus() {
        return mStatus;
    }

    public Data getData() {
        return mData;
    }

    public Reason getReason() {
        return mReason;
    }

    @Override
    public String toString() {
        // A null reason or null data prints as the text null.
        return "Result{" + "status=" + mStatus + ", reason=" + mReason + ", data=" + mData + '}';
    }

}
