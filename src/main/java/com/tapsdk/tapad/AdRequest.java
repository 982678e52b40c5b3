/*
 * A request value that can travel as a Parcelable: spaceId and requestId are fixed at
 * construction, while the reward fields stay mutable and are carried along.
 */
package com.tapsdk.tapad;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.UUID;

/**
 * One ad request for an ad space; each request has its own id. A reward ad grants the reward
 * named here.
 */
public class AdRequest implements Parcelable {
    public final long spaceId;
    public final String requestId;
    /**
     * Defaults to empty, so writeToParcel writes a null name only if one is assigned.
     */
    public String rewardName = "";
    public int rewardAmount;

    public AdRequest(long spaceId) {
        // A random UUID string gives each new request its own id, even for the same space.
        this(spaceId, UUID.randomUUID().toString());
    }

    /**
     * Private so that only the parcel path can supply an existing id; this keeps requestId
     * unchanged across a parcel round trip.
     */
    private AdRequest(long spaceId, String requestId) {
        this.spaceId = spaceId;
        this.requestId = requestId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in this order, and createFromParcel must read them back in the same
        // order.
        dest.writeLong(spaceId);
        dest.writeString(requestId);
        dest.writeString(rewardName);
        dest.writeInt(rewardAmount);
    }

    public static final Creator<AdRequest> CREATOR = new Creator<AdRequest>() {
        @Override
        public AdRequest createFromParcel(Parcel in) {
            AdRequest request = new AdRequest(in.readLong(), in.readString());
            request.rewardName = in.readString();
            request.rewardAmount = in.readInt();
            return request;
        }

        @Override
        public AdRequest[] newArray(int size) {
            return new AdRequest[size];
        }
    };
}
