/*
 * Forwards gallery selection changes to VideoMessage.showVideo with the new position; clearing the
 * selection leaves the shown details unchanged.
 */
package com.milavan.vmc;

import android.view.View;
import android.widget.AdapterView;

final class VideoSelectListener implements AdapterView.OnItemSelectedListener {
	private VideoMessage owner;

	VideoSelectListener(VideoMessage owner) {
		this.owner = owner;
	}

	@Override
	public final void onItemSelected(AdapterView parent, View v, int position,
			long id) {
		this.owner.showVideo(position);
	}

	@Override
	public final void onNothingSelected(AdapterView parent) {
	}
}
