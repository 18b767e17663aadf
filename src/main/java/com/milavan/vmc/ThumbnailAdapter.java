/*
 * Supplies one ImageView per video of a VideoMessage to a Gallery. Each view is sized to a width
 * derived from a fixed height basis, which keeps the thumbnail's aspect ratio. The item and id for
 * a position are the position itself.
 */
package com.milavan.vmc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

final class ThumbnailAdapter extends BaseAdapter {

	private Context context;
	private VideoMessage message;
	private BitmapFactory.Options options;
	
	public ThumbnailAdapter(final VideoMessage message, final Context context) {
		super();
		
		this.options = new BitmapFactory.Options();
		this.message = message;
		this.context = context;
	}
	
	@Override
	public final int getCount() {
		return this.message.videos.size();
	}

	@Override
	public final Object getItem(final int position) {
		return position;
	}

	@Override
	public final long getItemId(final int position) {
		return position;
	}

	@Override
	public final View getView(final int position, final View convertView,
			final ViewGroup parent) {
		// A new view is built on every call; convertView is not reused.
		ImageView thumbnailImage = new ImageView(this.context);
		VideoItem video = this.message.videos.get(position);
		
		Bitmap thumbnail = video.thumbnail;

		// A thumbnail fetched from MediaStore here is used only for this view and is not stored
		// back on the VideoItem, so each bind queries again.
		if (video.thumbnail == null) {
			thumbnail = MediaStore.Video.Thumbnails.getThumbnail(this.context.getContentResolver(),
					video.videoId, MediaStore.Video.Thumbnails.MINI_KIND, options);
		}

		if (thumbnail == null) {
			thumbnailImage.setBackgroundResource(R.drawable.blackbg);
		} else {			
			final int originalHeight = thumbnail.getHeight();
			final int originalWidth = thumbnail.getWidth();
		
			thumbnailImage.setImageBitmap(thumbnail);
			
			DisplayMetrics metrics = new DisplayMetrics();
			this.message.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			// The width scales the thumbnail to a 190 dp basis; at density 1.5 that is 285 px, so
			// a 512x384 thumbnail gets 285*512/384 = 380 px.
			int newWidth = (int) (190.0f * metrics.density) * originalWidth / originalHeight;
			
			thumbnailImage.setLayoutParams(new Gallery.LayoutParams(newWidth, ViewGroup.LayoutParams.FILL_PARENT));
			thumbnailImage.setBackgroundResource(R.drawable.blackbg);
		}

		return thumbnailImage;
	}
}
