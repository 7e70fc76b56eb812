// Stand-in for the ad SDK's AdRequest: it keeps the extras and reaches no ad service.
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest {
    private Class<?> adapterClass;
    private Bundle networkExtras;

    public Bundle getNetworkExtrasBundle(Class<?> adapterClass) {
        return adapterClass == this.adapterClass ? networkExtras : null;
    }

    public static class Builder {
        private final AdRequest request = new AdRequest();

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            request.adapterClass = adapterClass;
            request.networkExtras = networkExtras;
            return this;
        }

        public AdRequest build() {
            return request;
        }
    }
}
