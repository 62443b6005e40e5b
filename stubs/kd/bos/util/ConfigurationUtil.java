package kd.bos.util;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the platform's configuration centre. Settings are system properties; a change made
 * through {@link #setProperty} is told to the observers of that key.
 */
public class ConfigurationUtil {
    private static final Map<String, List<ConfigurationChangeListener>> observers = new ConcurrentHashMap<>();

    public static void observeChange(String key, ConfigurationChangeListener listener) {
        observers.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    /**
     * Sets the setting, or clears it when value is null, then tells the key's observers.
     */
    public static void setProperty(String key, String value) {
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
        for (ConfigurationChangeListener listener : observers.getOrDefault(key, Collections.emptyList())) {
            listener.onChange(key, value);
        }
    }
}
