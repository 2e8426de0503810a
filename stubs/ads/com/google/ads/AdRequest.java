// Stand-in for the ad SDK's request: no ad network is rebuilt here (see README).
package com.google.ads;

import java.util.Set;

public class AdRequest {
    public enum ErrorCode { INVALID_REQUEST, NO_FILL, NETWORK_ERROR, INTERNAL_ERROR }

    /** There is no ad network to send the keywords to, so they are not kept. */
    public void setKeywords(Set<String> keywords) {
    }
}
