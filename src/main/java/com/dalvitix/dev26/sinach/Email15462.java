/*
 * Reads an address, subject and body from this class's own string resources through the
 * application context. It opens an email through IntentUtils, then logs an "Email" event with the
 * address and subject and records an "Email" screen.
 */
package com.dalvitix.dev26.sinach;

import android.content.Context;
import android.content.res.Resources;

public class Email15462 {
	public void runIntent(Context context) {
		Resources res = context.getApplicationContext().getResources();
		String address = res.getString(R.string.Email15462_address);
		String subject = res.getString(R.string.Email15462_subject);
		String body = res.getString(R.string.Email15462_text);
		IntentUtils.sendEmail(context, address, subject, body);
		Analytics.logEvent("Email", address, subject);
		Analytics.trackScreen("Email");
	}
}
