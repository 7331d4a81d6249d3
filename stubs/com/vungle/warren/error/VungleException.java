// Stand-in for the Vungle SDK (not served here): initialising completes; every ad load reports no fill.
package com.vungle.warren.error;

public class VungleException extends Exception {
    public static final int NO_SERVE = 1;

    public VungleException(int exceptionCode) {
        super(exceptionCode == NO_SERVE ? "No ad available" : "Vungle error " + exceptionCode);
    }
}
