/*
 * Completes the anonymous session chain by storing both tokens on the manager, then reports
 * success with a null result to the caller of ensureFreshToken; a failure reaches that same
 * caller.
 */
package com.mobile.bizo.videolibrary.epidemicsound;

class AuthInitResultCallback implements EpidemicServerManager.Callback<AuthToken> {
    final AuthInitCallback initCallback;
    final AuthToken primary;

    AuthInitResultCallback(AuthInitCallback initCallback, AuthToken primary) {
        this.initCallback = initCallback;
        this.primary = primary;
    }

    @Override
    public void onSuccess(AuthToken fallbackToken) {
        // Both tokens are set together, because needsSessionRefresh requires both.
        initCallback.manager.primarySession = primary;
        initCallback.manager.fallbackSession = fallbackToken;
        initCallback.callback.onSuccess(null);
    }

    @Override
    public void onFailure(Exception e) {
        initCallback.callback.onFailure(e);
    }
}
