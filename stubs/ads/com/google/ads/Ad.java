// Stand-in for the ad SDK's Ad type: no ad network is rebuilt here (see README).
package com.google.ads;

public interface Ad {
}
