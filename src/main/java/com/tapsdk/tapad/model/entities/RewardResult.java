/*
 * Holds whether the server verified a reward; a missing rewardVerify reads as false.
 */
package com.tapsdk.tapad.model.entities;

import org.json.JSONObject;

public class RewardResult {
    public boolean rewardVerify;

    public RewardResult(JSONObject o) {
        rewardVerify = o.optBoolean("rewardVerify");
    }
}
