// Stand-in for the Facebook Android SDK 4.x interface com.facebook.FacebookCallback (login result
// callback registered on LoginButton and LoginManager).
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
