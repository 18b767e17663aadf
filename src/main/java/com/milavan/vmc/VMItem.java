/*
 * Holds one video's metadata as public fields and keeps its status as a bit set in which each
 * STATUS_ constant is a bit position. markError and resetCompressing change one bit and then save
 * the item through VideoDao.
 */
package com.milavan.vmc;

import android.content.Context;

public final class VMItem 
{
  public int id = 0;
  public String tag = null;
  public String outputPath = null;
  public String sourcePath = null;

  public String compressedPath = null;
  public String thumbnailPath = null;
  public String link = null;
  public int viewed = 0;
  public long createTime = 0L, lastView = 0L;

  public int status = 0;

  public int startMillis = 0, endMillis = 0;
  public long vid = 0;
  public int pos = 0;

  public long validTime = 72*60*60*1000; //72hours

  public static final int STATUS_COMPRESSED = 0;
  public static final int STATUS_INQUE = 1; //compressing
  public static final int STATUS_UPLOADING = 3;
  public static final int STATUS_UPLOADED = 2;
  public static final int STATUS_ERROR = 4;
  public static final int STATUS_LOCALONLY = 5;

  public final void markError(Context ctx){

	setFlag(STATUS_ERROR);
	VideoDao.update(ctx, this);
  }

  final boolean hasFlag(int flag){

	// For example, status 3 has bits 0 and 1 set; hasFlag(STATUS_INQUE) tests 2 & 3, which is 2,
	// so it is true.
	return ((1<<flag & status)>0);
  }

  final void setFlag(int flag){

	status = (1<<flag | status);
  }

  public final void resetCompressing(Context ctx){

	clearFlag(STATUS_INQUE);
	VideoDao.update(ctx, this);
  }

  final void clearFlag(int flag){

	// XOR toggles the bit, so the hasFlag guard keeps a clear on an unset bit from setting it.
	if(hasFlag(flag))
		status = (1<<flag ^ status);
  }
}
