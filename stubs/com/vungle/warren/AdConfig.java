// Stand-in for the Vungle SDK (not served here): initialising completes; every ad load reports no fill.
package com.vungle.warren;

public class AdConfig {
}
