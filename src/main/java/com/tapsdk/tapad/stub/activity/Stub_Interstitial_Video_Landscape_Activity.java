package com.tapsdk.tapad.stub.activity;

/**
 * The landscape video interstitial: the graphic interstitial plays a video ad's first video.
 */
public class Stub_Interstitial_Video_Landscape_Activity extends Stub_Interstitial_Graphic_Landscape_Activity {
}
