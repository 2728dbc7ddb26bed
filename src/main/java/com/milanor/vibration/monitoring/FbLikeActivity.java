package com.milanor.vibration.monitoring;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Link to the application's Facebook page, used by the settings screen.
 */
public class FbLikeActivity {

	public static Intent getFacebookIntent(Context context) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.facebookLinkString)));
	}
}
