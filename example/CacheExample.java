/*
 * Writes one greeting into each of three caches from the common factory and prints what comes
 * back: a distributed entry kept for 60 seconds, a local memory entry read back through a second
 * lookup of the same region and type, and a temp file saved for 60 seconds and read back through
 * its url.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.cache.TempFileCache;

/**
 * Uses the default distributed cache, a local memory cache and the temp file cache, and prints
 * what it reads back from each.
 */
public class CacheExample {

    public static void main(String[] args) throws IOException {
        CacheFactory factory = CacheFactory.getCommonCacheFactory();

        DistributeSessionlessCache distributed = factory.getDistributeSessionlessCache();
        distributed.put("example.greeting", "hello from Redis", 60);
        System.out.println("distributed cache: " + distributed.get("example.greeting"));

        LocalMemoryCache local = factory.$getOrCreateLocalMemoryCache("example", "greetings");
        local.put("greeting", "hello from the local cache");
        System.out.println("local memory cache: " + factory.$getLocalMemoryCache("example", "greetings").get("greeting"));

        TempFileCache tempFiles = factory.getTempFileCache();
        // The text is stored as UTF-8 bytes, and the print below decodes it with the same charset,
        // so it comes back unchanged.
        String url = tempFiles.saveAsUrl("greeting.txt", "hello from a temp file".getBytes("UTF-8"), 60);
        try (InputStream in = tempFiles.getInputStream(url)) {
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            // Copies one byte at a time until read returns -1 at the end of the stream.
            for (int b; (b = in.read()) >= 0; ) {
                content.write(b);
            }
            System.out.println("temp file (" + tempFiles.type() + ") " + url + ": " + content.toString("UTF-8"));
        }
    }
}
