// Stand-in for the consent SDK's ConsentStatus: with no consent server here, the status is unknown.
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN
}
