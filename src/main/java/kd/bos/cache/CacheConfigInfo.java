/*
 * Holds the mutable settings for one local memory cache: timeout, maximum item size, a deprecated
 * memory size and a time-to-live flag, which callers pass to the factory's local-cache creation
 * methods.
 */
package kd.bos.cache;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class CacheConfigInfo {

	private int timeout;
	private int maxMemSize; 
	private int maxItemSize;
    /**
     * Reads the JVM system property cache.local.default.timetolive; Boolean.getBoolean gives false
     * when it is absent or not "true".
     */
    private boolean timeToLive = Boolean.getBoolean("cache.local.default.timetolive");
	public int getTimeout() {
		return timeout;
	}
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
	
	public int getMaxMemSize() {
		return maxMemSize;
	}
	 
	@Deprecated
	public void setMaxMemSize(int maxMemSize) {
		this.maxMemSize = maxMemSize;
	}
	public int getMaxItemSize() {
		return maxItemSize;
	}
	public void setMaxItemSize(int maxItemSize) {
		this.maxItemSize = maxItemSize;
	}

	public boolean isTimeToLive() {
        return timeToLive;
    }

    public void setTimeToLive(boolean timeToLive) {
        this.timeToLive = timeToLive;
    }
	
}
