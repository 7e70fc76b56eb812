// Stand-in for the ad SDK's AdMob mediation adapter: only its class is named, as the key of the extras.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
