/*
 * Holds the server's latest config in one volatile field; a null put stores an empty object, so
 * get never returns null and readers need no check.
 */
package com.tapsdk.tapad.internal.config;

import org.json.JSONObject;

/**
 * The config object the ad server sent with its last answer.
 */
public class ConfigCache {
    private static volatile JSONObject config = new JSONObject();

    public static void put(JSONObject value) {
        config = value == null ? new JSONObject() : value;
    }

    public static JSONObject get() {
        return config;
    }

    public static void clear() {
        config = new JSONObject();
    }
}
