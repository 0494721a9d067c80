package com.facebook;

/**
 * Stand-in for the Facebook SDK's callback interface: how a login reports its outcome.
 */
public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
