// Stand-in for Google Play services Tasks (play-services-tasks, not on the classpath here).
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
