// Stand-in for Facebook Audience Network (not served here): initialising completes; every ad load reports no fill.
package com.facebook.ads;

public interface Ad {
}
