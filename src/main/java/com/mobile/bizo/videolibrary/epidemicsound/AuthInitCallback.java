/*
 * Begins the anonymous session chain: once the server grants a primary token, it requests a user
 * token for the stored user id and hands both tokens to AuthInitResultCallback.
 */
package com.mobile.bizo.videolibrary.epidemicsound;

class AuthInitCallback implements EpidemicServerManager.Callback<AuthToken> {
    final EpidemicMusicManager manager;
    final EpidemicServerManager.Callback callback;

    AuthInitCallback(EpidemicMusicManager manager, EpidemicServerManager.Callback callback) {
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public void onSuccess(final AuthToken primaryToken) {
        // The id is generated and saved on first use, then reused for later sessions.
        String uid = manager.getOrCreateUserId();
        manager.getEpidemicServerManager().requestUserToken(uid, primaryToken,
                new AuthInitResultCallback(this, primaryToken));
    }

    @Override
    public void onFailure(Exception e) {
        callback.onFailure(e);
    }
}
