/*
 * Runs one video at a time through external executables. It copies bundled libraries into the
 * app's files directory as runnable binaries, cuts the requested clip, grabs a thumbnail frame,
 * then runs the compressor while reading progress from its stderr. A single shared instance holds
 * the running flag, the current item, the worker thread and the child process. startPendingJob
 * hands the first pending item to a VideoTaskThread, while cancel, isBusy and the list adapter
 * read and reset that shared state from other threads. A successful run posts a message that asks
 * the service to handle its next command.
 */
package com.milavan.vmc;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

public final class VMGenerator
{
  private static VMGenerator instance = null;

  /**
   * This is the name the copied executable gets in the files directory; cutClip and
   * extractThumbnail start it by this bare name.
   */
  private static String binaryName = "vd";
  /**
   * Percent done for currentItem, from 0 to 100; getProgress only exposes it while that item is
   * being worked on.
   */
  private int progress = 0;

  /**
   * Written by the generating thread and cleared by cancel and isBusy from other threads, hence
   * volatile. Clearing it makes the polling loop in generate return -1.
   */
  volatile boolean running = false;
  private volatile Process process = null;
  VMService service = null;

  private Thread worker = null;
  private Handler handler;
  volatile VMItem currentItem = null;

  /**
   * Lazily creates the one shared instance; synchronized so two callers can't each build one.
   */
  public static synchronized VMGenerator getInstance(){

	if(instance==null){
		instance = new VMGenerator();
	}

	return instance;
  }

  private VMGenerator(){

	handler = new GeneratorHandler(this);
  }

  public static int cutClip(Context ctx, VMItem curVidInfo){

	// When the source path already begins with the compressed path, no cut is run and success (0)
	// is returned.
	if(curVidInfo.sourcePath.startsWith(curVidInfo.compressedPath)){

		return 0;
	}

	int procval = 0;

	Context context = ctx.getApplicationContext();
	File filesPath = context.getFilesDir();
	String fileDir  = filesPath.getAbsolutePath();	
	// The library directory is treated as a sibling of the files directory: /data/data/pkg/files
	// gives /data/data/pkg/lib.
	String libDir = fileDir.substring(0, fileDir.lastIndexOf("/")) + "/lib";

	ArrayList<String> cmds = new ArrayList<String>();
	cmds.add(binaryName);
	cmds.add("-i");
	cmds.add(curVidInfo.sourcePath);
	cmds.add("-ss");
	cmds.add(AppUtils.formatSeconds(curVidInfo.startMillis));
	cmds.add("-t");
	// -t takes a duration, not an end point. For example, start 5000 and end 20000 pass a span of
	// 15000 ms to formatSeconds.
	cmds.add(AppUtils.formatSeconds(curVidInfo.endMillis-curVidInfo.startMillis));
	cmds.add("-y");
	cmds.add("-vcodec");
	cmds.add("copy");
	cmds.add("-acodec");
	cmds.add("copy");
	cmds.add(curVidInfo.outputPath);

	Process process = null;
	try{
		// A non-null environment array replaces the inherited one, so the child sees only these
		// two variables.
		process = Runtime.getRuntime().exec(cmds.toArray(new String[cmds.size()]), new String[]{"LD_LIBRARY_PATH=" + libDir, "PATH=$PATH:" + fileDir});
		// stderr is drained, so a long log can't fill the pipe and block the cutter.
		InputStream err = process.getErrorStream();
		while(err.read()>=0);
		process.waitFor();
		int exitValue = process.exitValue();
		process.destroy();
		// Any non-zero exit maps to -1, as does any exception below; callers treat a negative
		// result as failure.
		procval = (exitValue != 0)? -1 : 0;
	}
	catch(Exception ex){

		AppUtils.logError(ctx, ex);
		procval = -1;
	}

	return procval;
  }

  private static int extractThumbnail(Context ctx, VMItem curVidInfo){

	int procval = 0;

	Context context = ctx.getApplicationContext();
	File filesPath = context.getFilesDir();
	String fileDir  = filesPath.getAbsolutePath();	
	String libDir = fileDir.substring(0, fileDir.lastIndexOf("/")) + "/lib";

	Process process = null;
	FileOutputStream logOut = null;

	try{
		String cmd = binaryName+" -i "+curVidInfo.outputPath+" -y -vframes 1 -vcodec mjpeg " + curVidInfo.thumbnailPath;
		process = Runtime.getRuntime().exec(cmd, new String[]{"LD_LIBRARY_PATH=" + libDir, "PATH=$PATH:" + fileDir});

		InputStream err = process.getErrorStream();

		// The child's stderr is copied into a log file on external storage before waiting, which
		// also keeps its pipe from filling.
		logOut = new FileOutputStream("/sdcard/.vm/.i");
                
        int bi = 0;
        while((bi=err.read())>=0){
        	logOut.write(bi);
        }
		process.waitFor();
        logOut.close();
        logOut = null;

		int exitValue = process.exitValue();
		process.destroy();

		procval = (exitValue != 0)? -1 : 0;
	}
	catch(Exception ex){

		AppUtils.logError(ctx, ex);
		procval = -1;
	}
	finally{

		// Only reached with an open stream when an exception struck before the normal close.
		if(logOut != null){
			try{logOut.close();}catch(Exception ex){}
		}
	}

	return procval;
  }

  /**
   * Synchronized, so only one generation runs on the shared instance at a time. It returns 0 once
   * the compressor has run to an exit code, even a failing one. It returns -1 on cut or thumbnail
   * failure, cancellation or an exception.
   */
  public final synchronized int generate(Context ctx, VMItem item){

	int procval = 0;
	AppUtils.logDebug(ctx, "VMGenerator: enter generate");

		running = true;

		currentItem = item;
		progress = 0;
		// The in-queue bit is set and saved first, so the list can show this item as compressing
		// while the work runs.
		currentItem.setFlag(VMItem.STATUS_INQUE);
		VideoDao.update(ctx, currentItem);

		Context context = ctx.getApplicationContext();
		File filesPath = context.getFilesDir();
		String fileDir  = filesPath.getAbsolutePath();

		// Installs the shared libs, if necessary
		String libDir = fileDir.substring(0, fileDir.lastIndexOf("/")) + "/lib";
		String binaryPath = fileDir + "/" + binaryName;
		String vmPath = fileDir + "/vm";

		File binaryFile = new File(binaryPath);
		try{
			// Each bundled library is copied only when its target is missing or differs in length
			// from the source. This way a changed library is picked up on the next run, and chmod
			// 755 makes the copy executable.
			if(!binaryFile.exists() || binaryFile.length() != new File(libDir+"/libf.so").length()) {

				int r;
				byte[] buf=new byte[1024];
				FileInputStream fis=new FileInputStream(libDir+"/libf.so");
				FileOutputStream fos=new FileOutputStream(binaryPath);
				while((r=fis.read(buf))>=0) {
					fos.write(buf, 0, r);
				}
				fos.flush();
				fos.close();
				fis.close();
				Runtime.getRuntime().exec("chmod 755 " + binaryPath).waitFor();
			}

			running = true;
			File vmFile = new File(vmPath);
			if(!vmFile.exists() || vmFile.length() != new File(libDir+"/libvm.so").length()) {

				int r;
				byte[] buf=new byte[1024];
				FileInputStream fis=new FileInputStream(libDir+"/libvm.so");
				FileOutputStream fos=new FileOutputStream(vmPath);
				while((r=fis.read(buf))>=0) {
					fos.write(buf, 0, r);
				}
				fos.flush();
				fos.close();
				fis.close();
				Runtime.getRuntime().exec("chmod 755 " + vmPath).waitFor();
			}

			running = true;
		}
		catch (Exception e) {
	
			// Copy failures are only printed; the steps below are still attempted.
			e.printStackTrace();
		}

		ArrayList<String> cmds = new ArrayList<String>();
		cmds.add("vm");
		cmds.add(currentItem.outputPath);
		// A leftover compressed file is removed first, so an earlier result can't stand in for
		// this run's output.
		File outFile = new File(this.currentItem.compressedPath);
		if(outFile.exists())
			outFile.delete();

		InputStream err = null;

		try{

			running = true;

			// The thumbnail is taken only if the cut succeeds. The error text is stored only while
			// external storage is mounted.
			if(cutClip(ctx, currentItem)<0 || extractThumbnail(ctx, currentItem)<0){

				if(AppUtils.isExternalStorageMounted()){
					currentItem.link = "Video format not supported";

					currentItem.markError(ctx);
				}
				running = false;

				currentItem = null;
				return -1;
			}

			running = true;

			cmds.add(currentItem.compressedPath);
			// The compressor reads the cut clip at outputPath, writes compressedPath and receives
			// the app's signature hash as its last argument.
			cmds.add(AppUtils.getSignatureHash(ctx));
			String strcmd = "";
			for(int i=0; i<cmds.size(); i++) strcmd += cmds.get(i)+" ";
			AppUtils.logDebug(ctx, "VMGenerator: cmd: "+strcmd);                   

			process = Runtime.getRuntime().exec(cmds.toArray(new String[cmds.size()]), new String[]{"LD_LIBRARY_PATH=/system/lib:" + libDir, "PATH=/sbin:/system/sbin:/system/bin:/system/xbin:" + fileDir});

			int exitValue = 0;
                        
            err = process.getErrorStream();

			int bi = 0;
			byte[] buf=new byte[1024];
			// Poll every 2 seconds until the process exits, reading progress from its stderr
			while(true){

				try{

					if(!running)
						return -1;

					AppUtils.logDebug(ctx, "VMGenerator: start to sleep 2 sec");
					Thread.sleep(2000);
					// exitValue throws while the child is still running. The catch then falls
					// through to reading stderr, and only a real exit code breaks out of the loop.
					exitValue = process.exitValue();

					AppUtils.logDebug(ctx, "VMGenerator: exitValue===="+exitValue);
					break;
				}
				catch(Exception ex){}

				try{

					// A blocking read that returns a chunk of stderr, or -1 at end of stream.
					if((bi=err.read(buf))>=0){

						AppUtils.logDebug(ctx, "VMGenerator: start to read text info for progress...."+bi);
						String line = new String(buf, 0, bi);
						if(bi>0){

							AppUtils.logDebug(ctx, line);
							// Takes the text between the last two newlines. For "12.5\n13.0\n",
							// endpos is 9, startpos is 4, and the trimmed text is "13.0".
							int endpos = line.lastIndexOf("\n");
							AppUtils.logDebug(ctx, "endpos:" + endpos);
							if(endpos>0){

								int startpos = line.substring(0, endpos-1).lastIndexOf("\n");
								startpos = (startpos<0)? 0 : startpos;
								AppUtils.logDebug(ctx, "startpos:" + startpos);
                    
								if(startpos>=0 && endpos>startpos){

									String strtime = line.substring(startpos, endpos);
									AppUtils.logDebug(ctx, "strtime:" + strtime);

									// The parsed value is cast to int before scaling. For "13.0"
									// with a 15000 ms span, 13*100000/15000 gives 86. A zero span
									// throws, and the catch below logs it.
									progress = (int)Float.parseFloat(strtime.trim()) * 100000/((currentItem.endMillis-currentItem.startMillis));
									progress = (progress>100)? 100 : progress;
									VideoDao.notifyListeners();
								}
							}
						}
					}
				}
				catch(Exception ex){

					AppUtils.logError(ctx, ex);
				}
			}

			running = true;
			err.close();

			AppUtils.logDebug(ctx, "VMGenerator: generate finished:" + exitValue);
			// Exit codes not listed in the switch leave link unchanged, but the item is still
			// marked as an error.
			if(exitValue==0){
			
				currentItem.setFlag(VMItem.STATUS_COMPRESSED);
				VideoDao.update(ctx, currentItem);
			}
			else{

				currentItem.resetCompressing(ctx);
				if(AppUtils.isExternalStorageMounted()){
					switch(exitValue){
						case 14:
							currentItem.link = "Failed to phase file";
							break;
						case 15:
							currentItem.link = "Failed to extract file";
							break;
						case 16:
							currentItem.link = "Video decode error";
							break;
						case 17:
							currentItem.link = "Audio decode error";
							break;
						case 18:
							currentItem.link = "Find no video or audio";
							break;
						case 10:
						case 11:
						case 12:
						case 13:
							currentItem.link = "App not installed correctly:"+exitValue;
							break;
					}

					currentItem.markError(ctx);
				}
			}

			// The intermediate cut clip is deleted whether compression succeeded or not.
			outFile = new File(this.currentItem.outputPath);
			if(outFile.exists())
				outFile.delete();

			if(process!= null){
				process.destroy();
				process = null;
			}

			currentItem = null;
			running = false;
			// This message only goes out on this path; failures and exceptions send nothing to the
			// service.
			handler.sendEmptyMessage(0);
			procval = 0;
		}
		catch (Exception e) {

			// The exception path clears the in-queue bit and marks the item as an error without
			// notifying the service.
			currentItem.resetCompressing(ctx);
			if(AppUtils.isExternalStorageMounted()){

				currentItem.markError(ctx);
			}
			AppUtils.logError(ctx, e);
			procval = -1;
			currentItem = null;
			running = false;
		}

	running = false;

	return procval;
  }

  /**
   * Returns 1 when a job is already running or one has just been started. It returns 0 when
   * external storage isn't mounted or nothing is pending. The service is stored for
   * GeneratorHandler to call back.
   */
  public final int startPendingJob(VMService ctx){

	int procval = 0;

	service = ctx;

	AppUtils.logDebug(ctx, "VMGenerator: enter startPendingJob");

	if(isBusy()){
		procval = 1;
	}
	else{

		boolean createLogFolder = false;
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){	
			File logfolder = new File("/sdcard/.vm");
			if(!logfolder.exists())
				logfolder.mkdir();
			createLogFolder = true;
		}

		if(createLogFolder){

			ArrayList<VMItem> videoList = VideoDao.getAll(ctx);
			for(int i=0; i<videoList.size(); i++){

				VMItem info = videoList.get(i);
				// An item is pending when it has neither the compressed nor the error bit; the
				// first one in list order is taken.
				if(info.hasFlag(VMItem.STATUS_COMPRESSED) || info.hasFlag(VMItem.STATUS_ERROR))
					continue;

				running = true;
				worker = new VideoTaskThread(this, ctx, videoList, i);
				worker.start();

				procval = 1;
				break;
			}
		}
	}

	return procval;
  }

  public final int getProgress(VMItem video){

	return (isBusy() && currentItem!=null && currentItem.id == video.id)? progress : -1;
  }

  /**
   * Acts only when the given id is the current item. It kills the child process, then clears
   * running before joining, so the polling loop exits and the worker finishes before the state is
   * reset.
   */
  public final void cancel(int id){

	if(running && currentItem!=null && currentItem.id == id){

		if(process != null){
			try{process.destroy();}catch(Exception ex){}
			process = null;
		}
		if(worker != null){
			try{running = false;worker.join();}catch(Exception ex){}
			worker = null;
		}

		currentItem = null;
		running = false;
	}
  }

  /**
   * Reconciles the shared state with the worker thread. When there is no worker or it has died,
   * the current item and running flag are cleared, so calling this has side effects.
   */
  public final boolean isBusy(){

	if(worker == null){

		currentItem = null;
		running = false;
	}
	else if(!worker.isAlive()){

		try{worker.interrupt();}catch(Exception ex){}
		worker = null;
		currentItem = null;
		running = false;
	}

	return running;
  }
}
