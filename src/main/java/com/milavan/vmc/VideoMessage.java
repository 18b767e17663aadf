/*
 * Chooser screen that lists the videos from the external media store in a gallery and shows size,
 * date and name for the selected one. A video comes either from a new camera recording or from an
 * existing entry, and either way it goes to VideoEditor. When the editor returns RESULT_OK, this
 * screen finishes too. A context menu offers choose and delete. selectedIndex links the gallery
 * selection to the buttons and the menu.
 */
package com.milavan.vmc;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Gallery;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;

public class VideoMessage extends Activity implements View.OnClickListener {
	private Gallery gallery;
	private TextView infoText;
	private TextView existingText;
	ArrayList<VideoItem> videos = new ArrayList<VideoItem>();
	private int selectedIndex = -1;
	private ThumbnailAdapter adapter = null;

	/**
	 * Resolves a camera content URI to a file path through the media store data column of the
	 * first row; the cursor is closed even if the lookup throws.
	 */
	private String getVideoPath(Uri uri) {
		Cursor cursor = getContentResolver().query(uri,
				new String[] { MediaStore.Video.Media.DATA }, null, null, null);
		try {
			int i = cursor.getColumnIndexOrThrow("_data");
			cursor.moveToFirst();
			String str = cursor.getString(i);
			return str;
		} finally {
			cursor.close();
		}
	}

	public final void showVideo(int index) {

		// An empty list or a negative index shows the placeholder text and stores the index, which
		// the confirm button's bounds check then rejects.
		if (index < 0 || videos == null || videos.size() == 0) {
			this.infoText.setText(R.string.vm_chooser_existing);
			this.selectedIndex = index;
			this.existingText.setText("");
			return;
		}

		// An index past the end is clamped to the last item.
		if (index >= videos.size())
			index = videos.size() - 1;
		VideoItem item = videos.get(index);
		// size is in bytes. It is shown in MB, rounded up to two decimals. Example: 1572864 bytes
		// gives 1.50.
		String text = String
				.format(getResources().getString(R.string.vm_chooser_itemsize),
						""
								+ BigDecimal.valueOf(
										Double.parseDouble(item.size)
												/ 1024.0 / 1024.0).setScale(2,
										BigDecimal.ROUND_CEILING))
				+ "\n";
		// dateTaken is in seconds. A value of zero or less leaves the date line out.
		if (item.dateTaken > 0) {
			text += String.format(
					getResources().getString(R.string.vm_chooser_itemdate),
					DateUtils.formatDateTime(this, item.dateTaken * 1000L,
							DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME
									| DateUtils.FORMAT_ABBREV_ALL))
					+ "\n";
		}
		text += String.format(
				getResources().getString(R.string.vm_chooser_itemname),
				item.title);
		this.infoText.setText(text);
		this.selectedIndex = index;
		// The position label is one-based: index 0 of 5 videos shows 1 and 5.
		this.existingText
				.setText(String.format(
						getResources().getString(R.string.vm_chooser_existing2),
						index + 1, videos.size()));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 0 is the camera capture and request 1 the editor. A captured
		// video is turned into a file path before it is edited.
		if ((requestCode == 0) && (resultCode == RESULT_OK)) {
			Intent localIntent = new Intent(this, VideoEditor.class);
			// The editor gets a plain path parsed as a URI, the same form used for existing
			// videos, because the editor reads the source file from the URI's path.
			localIntent.setData(Uri.parse(getVideoPath(data.getData())));
			startActivityForResult(localIntent, 1);
		} else if ((requestCode == 1) && (resultCode == RESULT_OK)) {
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_newvideo) {
			Intent intent = new Intent("android.media.action.VIDEO_CAPTURE");
			intent.putExtra("android.intent.extra.videoQuality", 1);
			startActivityForResult(intent, 0);
			return;
		} else if (v.getId() == R.id.btn_confirmvideo && selectedIndex >= 0 && selectedIndex < videos.size()) {
			Intent intent = new Intent(this, VideoEditor.class);
			intent.setData(Uri
					.parse(videos.get(selectedIndex).filePath));
			startActivityForResult(intent, 1);
			return;
		}
		return;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Item ids match those added in onCreateContextMenu: 1 opens the editor for the selection
		// and 2 deletes it.
		switch (item.getItemId()) {
		case 1:
			Intent intent = new Intent(this, VideoEditor.class);
			intent.setData(Uri
					.parse(videos.get(selectedIndex).filePath));
			startActivityForResult(intent, 1);
			break;
		case 2:
			// Deletion removes the media store row by id, then the list entry, then refreshes the
			// gallery and the info for whatever position is now selected.
			this.getContentResolver().delete(
					MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
					"_id="
							+ this.videos.get(this.selectedIndex).videoId,
					null);
			this.videos.remove(this.selectedIndex);
			this.adapter.notifyDataSetChanged();
			this.showVideo(gallery.getSelectedItemPosition());
			break;
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.videomessage);
		findViewById(R.id.btn_newvideo).setOnClickListener(this);
		findViewById(R.id.btn_confirmvideo).setOnClickListener(this);
		this.gallery = (Gallery) findViewById(R.id.videolist_gallery);
		this.infoText = (TextView) findViewById(R.id.video_info_text);
		this.existingText = (TextView) findViewById(R.id.vm_txt_fromexisting);

		// datetaken is in milliseconds, and dateTaken keeps it in seconds.
		String[] projection = { MediaStore.Video.Media._ID,
				MediaStore.Video.Media.DATA,
				MediaStore.Video.Media.DISPLAY_NAME,
				MediaStore.Video.Media.DATE_TAKEN, MediaStore.Video.Media.SIZE };
		Cursor cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				projection, null, null, null);
		// Each media store row becomes one VideoItem; the query gives no sort order, so the list
		// follows the provider's default order.
		while (cursor.moveToNext()) {
			VideoItem item = new VideoItem(this);
			item.videoId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
			item.title = cursor.getString(cursor
					.getColumnIndexOrThrow("_display_name"));
			item.filePath = cursor.getString(cursor
					.getColumnIndexOrThrow("_data"));
			item.size = cursor.getString(cursor
					.getColumnIndexOrThrow("_size"));
			item.dateTaken = (int) (cursor.getLong(cursor
					.getColumnIndexOrThrow("datetaken")) / 1000);
			this.videos.add(item);
		}
		cursor.close();
		this.adapter = new ThumbnailAdapter(this, this);
		this.gallery.setAdapter(this.adapter);
		// The menu comes from onCreateContextMenu, and each selection change calls showVideo
		// through VideoSelectListener.
		registerForContextMenu(this.gallery);
		this.gallery.setOnItemSelectedListener(new VideoSelectListener(this));
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle("Context Menu");
		menu.add(0, 1, 0, "Choose");
		menu.add(0, 2, 0, "Delete");
	}
}
