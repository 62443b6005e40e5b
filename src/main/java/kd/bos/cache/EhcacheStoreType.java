/*
 * Storage kinds for local caches, each carrying a numeric code.
 */
package kd.bos.cache;

public enum EhcacheStoreType {
    Heap(1),
    Disk(4);

    private int code;

    public int getCode() {
        return code;
    }

    private EhcacheStoreType(int code) {
        this.code = code;
    }
}
