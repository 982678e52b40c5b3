/*
 * Declares a final class with no fields or methods.
 */
package com.tapsdk.tapad.internal.ui.views;

public final class NotificationIds {
}
