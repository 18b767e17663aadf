package com.milavan.vmc;

import android.os.Handler;
import android.os.Message;

/**
 * Handles message 1 by refreshing the list adapter on this handler's thread.
 */
final class VMListHandler extends Handler {

	private VMList list;
	
	VMListHandler(VMList list) {
		this.list = list;
	}
	
	@Override
	public final void handleMessage(final Message msg) {
		switch (msg.what) {
		case 1:
			// notifying adapter
			this.list.adapter.notifyDataSetChanged();
			// set empty view to show message if list is empty
			this.list.getListView().setEmptyView(this.list.findViewById(R.id.empty));
			break;
		default:
			break;
		}
	}
}
