/*
 * Reads typed switches from the cached config's "remote" object, falling back to the caller's
 * default.
 */
package com.tapsdk.tapad.internal.config;

import org.json.JSONObject;

/**
 * The switches under "remote" in the server's config.
 */
public class RemoteConfigManager {
    private static final RemoteConfigManager INSTANCE = new RemoteConfigManager();

    public static RemoteConfigManager getInstance() {
        return INSTANCE;
    }

    /** The value under key, or def when it is missing or of another type. */
    public <T> T getValue(String key, Class<T> type, T def) {
        JSONObject remote = ConfigCache.get().optJSONObject("remote");
        Object value = remote == null ? null : remote.opt(key);
        // Only Integer is coerced, so 2.9 read as Integer gives 2, while a Long or Double request
        // needs the stored value to have that exact type.
        if (type == Integer.class && value instanceof Number) {
            value = ((Number) value).intValue();
        }
        return type.isInstance(value) ? type.cast(value) : def;
    }
}
