/*
 * A plain mutable holder returned by ITmcSyncData.syncData. Each setter stores its argument
 * unchanged and each getter returns it, with no check between fields.
 */
package kd.tmc.fbp.common.init;

import java.util.Date;

/**
 * Outcome of one data-upgrade job: when it ran, how many records succeeded and failed, and a
 * result text.
 */
public class SyncDataResult {

    /**
     * Both dates stay null until they are set, and nothing requires the end to follow the begin.
     */
    private Date beginDate;

    private Date endDate;

    /**
     * Counts default to 0, so a job that never sets one reports zero records.
     */
    private int successCount;

    private int failCount;

    private String result;

    public Date getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(int successCount) {
        this.successCount = successCount;
    }

    public int getFailCount() {
        return failCount;
    }

    public void setFailCount(int failCount) {
        this.failCount = failCount;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }
}
