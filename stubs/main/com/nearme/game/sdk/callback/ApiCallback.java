// Stand-in for the OPPO game SDK: the answer to a login, token, user info or pay request.
package com.nearme.game.sdk.callback;

public interface ApiCallback {
	void onSuccess(String content);

	void onFailure(String content, int code);
}
