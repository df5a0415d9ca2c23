// Stand-in for the Weibo SDK's WeiboDialogListener.
package com.weibo.net;

import android.os.Bundle;

public interface WeiboDialogListener {
	void onComplete(Bundle values);
	void onWeiboException(WeiboException e);
	void onError(DialogError e);
	void onCancel();
}
