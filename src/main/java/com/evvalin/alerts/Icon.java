/*
 * Alert icon choices mapped to platform drawable ids, NONE holding zero.
 */
package com.evvalin.alerts;

public enum Icon {
	NONE(0),
	WARNING(android.R.drawable.ic_dialog_alert),
	INFO(android.R.drawable.ic_dialog_info);

	final int resourceId;

	private Icon(int resourceId) {
		this.resourceId = resourceId;
	}
}
