/*
 * Adds nothing to BaseDownloadListener; it names that contract in this package.
 */
package com.tapsdk.tapad.internal.download.support.listener;

import com.tapsdk.tapad.internal.download.BaseDownloadListener;

public interface DownloadListener extends BaseDownloadListener {
}
