/*
 * Feeds the video list view, building each row from VideoDao's list by position. A row shows a
 * thumbnail, the creation time, a status line and a summary with the duration and either the size
 * or an error text. Compression progress comes from the shared VMGenerator, and the uploading
 * state from FBUploader.currentIndex. getCount and getView both call VideoDao.getAll, so rows
 * follow that list's order.
 */
package com.milavan.vmc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;

public final class VMListAdapter extends BaseAdapter
{
  private final LayoutInflater inflater;
  private Context context = null;

  public VMListAdapter(Context ctx){

	  inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	  context = ctx;

	  CrashReporter.install(ctx);
  }

  public final int getCount(){

	return VideoDao.getAll(context).size();
  }

  public final Object getItem(int pos){

	// Returns the position itself rather than an item; callers look the item up through VideoDao.
	return pos;
  }

  public final long getItemId(int position){

	return position;
  }

  public final View getView(int position, View convertView, ViewGroup parent){

	final View v;
	if(convertView != null)
		v = convertView;
	else
		v = inflater.inflate(R.layout.vm_item, null);

	ImageView iv_poster = (ImageView) v.findViewById(R.id.img_vm);
	TextView tv_c = (TextView) v.findViewById(R.id.itemcreatetime);
	TextView tv_s = (TextView) v.findViewById(R.id.itemsummary);
	TextView tv_t = (TextView) v.findViewById(R.id.itemstatus);
	CheckBox cb_c = (CheckBox) v.findViewById(R.id.item_checkbox_multi);

	// Any failure while binding is logged, and the partly filled view is still returned.
	try{

		ArrayList<VMItem> videoList = VideoDao.getAll(context);
		VMItem video = videoList.get(position);

		String thbpath = video.thumbnailPath;
		// Falls back to the app icon when the path is null, shorter than two characters, or names
		// a missing file.
		if(thbpath!=null && thbpath.length()>1){

			File fcover = new File(thbpath);
			if(fcover!=null && fcover.exists()){

				Bitmap bmp = BitmapFactory.decodeFile(thbpath);
				iv_poster.setImageBitmap(bmp);
			}
			else{
				iv_poster.setImageResource(R.drawable.icon);
			}
		}
		else{
			iv_poster.setImageResource(R.drawable.icon);
		}            

		if(VMGenerator.getInstance().currentItem != null){
			AppUtils.logDebug(context, "workingitemid:"+VMGenerator.getInstance().currentItem.id);
		}
		else{
			AppUtils.logDebug(context, "workingitem is null");
		}

		String vstatus = "";
		if(video.hasFlag(VMItem.STATUS_COMPRESSED)){

			vstatus = context.getResources().getString(R.string.vm_item_compressed);
			if(video.hasFlag(VMItem.STATUS_UPLOADED)){
				vstatus += "; Uploaded to Facebook";
			}
			else if(video.hasFlag(VMItem.STATUS_LOCALONLY)){
				vstatus += "; "+video.link;
			}
			else if(video.hasFlag(VMItem.STATUS_UPLOADING)){

				int uploadingIndex = FBUploader.currentIndex();
				// Compared by reference, so the uploading note appears only when both getAll calls
				// return the same object for that index.
				if(uploadingIndex>=0 && VideoDao.getAll(context).get(uploadingIndex)==video){
					vstatus += "; Uploading to Facebook";
				}
			}
		}
		else{
			// Progress is shown only for the generator's current item. Items that are neither
			// compressed nor current, including errored ones, get the in-queue text.
			if(video.hasFlag(VMItem.STATUS_INQUE) && VMGenerator.getInstance().isBusy() && VMGenerator.getInstance().currentItem != null && VMGenerator.getInstance().currentItem.id==video.id){
				int progress = VMGenerator.getInstance().getProgress(video);
				vstatus = String.format(context.getResources().getString(R.string.vm_item_compressing), progress);
			}
			else{
				vstatus = context.getResources().getString(R.string.vm_item_inque);
			}
		}
		tv_t.setText(vstatus);
		// The cast requires the parent to be a ListView; otherwise the catch above logs the
		// failure.
		cb_c.setChecked(((ListView)parent).isItemChecked(position));

		long ftime = video.createTime;
		tv_c.setText(DateUtils.formatDateTime(context, ftime, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL));

		if(video.hasFlag(VMItem.STATUS_COMPRESSED)){
			File fileCache = new File(video.compressedPath);
			String strsize = Long.toString(fileCache.length());
			// Bytes are converted to MiB and rounded up to one decimal: 1,600,000 bytes is 1.53
			// MiB, shown as 1.6.
			BigDecimal bdsize = BigDecimal.valueOf(Double.valueOf(strsize)/1024/1024);
			bdsize = bdsize.setScale(1, BigDecimal.ROUND_CEILING);
			strsize = bdsize.toString();
			strsize = String.format(context.getResources().getString(R.string.vm_item_size), strsize);
			// The duration is in whole seconds by integer division, so 15500 ms shows as 15.
			tv_s.setText(String.format(context.getResources().getString(R.string.vm_item_vdur), (video.endMillis-video.startMillis)/1000)+", "+strsize);
		}
		else{
                
			if(video.hasFlag(VMItem.STATUS_ERROR)){
				tv_s.setText(video.link);
			}
			else{
				tv_s.setText(String.format(context.getResources().getString(R.string.vm_item_vdur), (video.endMillis-video.startMillis)/1000));
			}
		}
		// Allows the error or summary text to wrap onto a second line.
		tv_s.setSingleLine(false);
		tv_s.setMaxLines(2);
	}
	catch(Throwable e){

		AppUtils.logError(context, e);
	}
                
	return v;
  }
}
