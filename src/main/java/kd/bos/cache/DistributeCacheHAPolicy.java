/*
 * Holds two mutable flags for the HA-policy variant of getDistributeSessionlessCache; dbBackup
 * defaults to false and tenantable to true, and the no-argument constructor keeps those defaults.
 */
package kd.bos.cache;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class DistributeCacheHAPolicy {
    private boolean dbBackup = false;
    private boolean tenantable = true;

    public DistributeCacheHAPolicy(){

    }
    public DistributeCacheHAPolicy(boolean dbBackup, boolean tenantable) {
        this.dbBackup = dbBackup;
        this.tenantable = tenantable;
    }

    public boolean isDbBackup() {
        return dbBackup;
    }

    public void setDbBackup(boolean dbBackup) {
        this.dbBackup = dbBackup;
    }

    public boolean isTenantable() {
        return tenantable;
    }

    public void setTenantable(boolean tenantable) {
        this.tenantable = tenantable;
    }
}
