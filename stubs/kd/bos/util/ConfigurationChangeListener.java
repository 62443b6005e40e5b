package kd.bos.util;

/**
 * Stand-in for the platform's utility module: told when an observed setting changes.
 */
public interface ConfigurationChangeListener {
    void onChange(Object key, Object newValue);
}
