/*
 * Reuses the whole portrait reward screen and only changes the orientation that onCreate requests.
 */
package com.tapsdk.tapad.stub.activity;

import android.content.pm.ActivityInfo;

/**
 * The reward video screen of a landscape ad.
 */
public class Stub_Standard_Landscape_Activity extends Stub_Standard_Portrait_Activity {
    @Override
    protected int getOrientation() {
        return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    }
}
