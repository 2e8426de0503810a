// Stand-in for the ad SDK's request: no ad network is rebuilt here (see README).
package com.google.ads;

import java.util.Set;

public class AdRequest {
    public enum ErrorCode { INVALID_REQUEST, NO_FILL, NETWORK_ERROR, INTERNAL_ERROR }

    private Set<String> keywords;

    public void setKeywords(Set<String> keywords) {
        this.keywords = keywords;
    }
}
