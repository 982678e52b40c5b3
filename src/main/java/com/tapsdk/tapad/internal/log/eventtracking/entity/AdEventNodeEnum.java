package com.tapsdk.tapad.internal.log.eventtracking.entity;

public enum AdEventNodeEnum {
    LOAD_SUCCESS,
    EXPOSED
}
