/*
 * Keeps a process-wide list that save() only appends to; CopyOnWriteArrayList copies its array on
 * each add, so readers iterate over a snapshot.
 */
package com.tapsdk.tapad.data;

import com.tapsdk.tapad.model.entities.UninstalledAdInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Apps downloaded in this process and not installed yet.
 */
public class UninstalledAdStore {
    private static final List<UninstalledAdInfo> ADS = new CopyOnWriteArrayList<>();

    public static void save(UninstalledAdInfo info) {
        ADS.add(info);
    }
}
