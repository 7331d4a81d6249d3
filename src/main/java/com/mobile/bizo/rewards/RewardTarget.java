/*
 * Parses a config string of the form "rewardId;packageName" into an immutable pair, and returns
 * null when the string cannot supply a non-blank package name.
 */
package com.mobile.bizo.rewards;

import android.text.TextUtils;

public class RewardTarget {
    public final String packageName;
    public final String rewardId;

    public RewardTarget(String packageName, String rewardId) {
        this.packageName = packageName;
        this.rewardId = rewardId;
    }

    public static RewardTarget parse(String string) {
        if (TextUtils.isEmpty(string)) {
            return null;
        }

        // Fields past the second are ignored, and split drops trailing empty parts, so "coins;"
        // yields one part and therefore null.
        String[] split = string.split(";");
        if (split.length < 2) {
            return null;
        }

        String packageName = split[1];
        String rewardId = split[0];

        if (TextUtils.isEmpty(packageName.trim())) {
            return null;
        }

        packageName = packageName.trim();

        // The reward id may be empty: ";pkg" gives rewardId "" and packageName "pkg".
        if (!TextUtils.isEmpty(rewardId)) {
            rewardId = rewardId.trim();
        }

        return new RewardTarget(packageName, rewardId);
    }
}
