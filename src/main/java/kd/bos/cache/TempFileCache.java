/*
 * Contract for storing temporary files with a timeout and then reading, checking, removing or
 * zipping them by URL.
 */
package kd.bos.cache;

import java.io.InputStream;
import java.util.Map;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public interface TempFileCache {
    String saveAsUrl(String name, InputStream inputStream, int timeout);
    String saveAsUrl(String name, byte[] data, int timeout);
    String saveAsFullUrl(String name, InputStream inputStream, int timeout);
	String saveAsFullUrl(String name, byte[] data, int timeout);
    Map<String, String> save(String name, InputStream inputStream, int timeout);
    Map<String, String> save(String name, byte[] data, int timeout);
    InputStream getInputStream(String url);
    boolean exists(String url);
    void remove(String url);
    TempFileOutput newOutput(String fileName, int timeout);
    @Deprecated
    String filesZip(String zipName, String[] fileUrls, int timeout);
    String compress(String zipName, String[] fileUrls, int timeout);
    /**
     * Returns an empty string unless overridden; the factory looks up a class by this name and
     * compares it with the file-server name.
     */
    default String type(){
        return "";
    }

    /**
     * 是否支持原子操作：临时文件转持久化
     */
	default boolean supportTempToData(String tempFileUrl) {
		// Returns false unless an implementation overrides it.
		return false;
	}
}
