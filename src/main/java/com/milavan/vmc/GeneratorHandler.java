/*
 * Forwards a compression-finished signal to the attached VMService. Message 0 becomes message 0 on
 * the service's handler when a service is set; other codes are ignored.
 */
package com.milavan.vmc;

import android.os.Handler;
import android.os.Message;

final class GeneratorHandler extends Handler
{
  private VMGenerator generator = null;

  GeneratorHandler(VMGenerator generator){

	super();
	this.generator = generator;
  }

  @Override
  public final void handleMessage(Message msg){

	switch(msg.what){
	case 0:
	{
		if(this.generator.service != null){

			this.generator.service.handler.sendEmptyMessage(0);
		}
		break;
	}
	default:
		break;
	}
  }
}
