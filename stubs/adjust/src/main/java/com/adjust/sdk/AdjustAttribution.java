// Stand-in for the Adjust SDK (not the real library): where the install came from.
package com.adjust.sdk;

public class AdjustAttribution {
    public String adid;
    public String trackerName;
    public String network;
    public String clickLabel;

    @Override
    public String toString() {
        return String.format("adid:%s tn:%s net:%s cl:%s", adid, trackerName, network, clickLabel);
    }
}
