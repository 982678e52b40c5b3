/*
 * The stages an ad event can report; AdEventTracker sends the constant's name as the node
 * parameter.
 */
package com.tapsdk.tapad.internal.log.eventtracking.entity;

public enum AdEventNodeEnum {
    LOAD,
    LOAD_SUCCESS,
    EXPOSED
}
