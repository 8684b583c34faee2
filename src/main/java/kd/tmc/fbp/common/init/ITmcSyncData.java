package kd.tmc.fbp.common.init;

/**
 * One data-upgrade job, run synchronously by the data-upgrade form.
 */
public interface ITmcSyncData {

    SyncDataResult syncData();
}
