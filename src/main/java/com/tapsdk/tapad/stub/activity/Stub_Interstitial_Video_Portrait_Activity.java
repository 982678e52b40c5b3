package com.tapsdk.tapad.stub.activity;

/**
 * The video interstitial: the graphic interstitial plays a video ad's first video.
 */
public class Stub_Interstitial_Video_Portrait_Activity extends Stub_Interstitial_Graphic_Portrait_Activity {
}
