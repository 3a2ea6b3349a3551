/*
 * Stand-in for the RongCloud call kit (io.rong.callkit.RongCallKit). Calls need the RongCloud
 * media servers, so a single call is handed to whatever handles the kit's call intent
 * (action RongVoIP.SINGLEAUDIO / RongVoIP.SINGLEVIDEO with the target user id).
 * Only the members the app calls.
 */
package io.rong.callkit;

import android.content.Context;
import android.content.Intent;

public class RongCallKit {

	public enum CallMediaType {
		CALL_MEDIA_TYPE_AUDIO, CALL_MEDIA_TYPE_VIDEO
	}

	public static void startSingleCall(Context context, String targetId, CallMediaType mediaType) {
		String action = mediaType == CallMediaType.CALL_MEDIA_TYPE_AUDIO ? "RongVoIP.SINGLEAUDIO"
				: "RongVoIP.SINGLEVIDEO";
		Intent intent = new Intent(action);
		intent.putExtra("targetId", targetId);
		intent.putExtra("callAction", "ACTION_OUTGOING_CALL");
		intent.setPackage(context.getPackageName());
		if (!(context instanceof android.app.Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
