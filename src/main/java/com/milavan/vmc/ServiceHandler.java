/*
 * Runs VMService.handleCommand on this handler's thread when message 0 or 1 arrives; any other
 * message code is dropped.
 */
package com.milavan.vmc;

import android.os.Handler;
import android.os.Message;

final class ServiceHandler extends Handler
{
  private VMService service = null;

  ServiceHandler(VMService ctx){

	super();
	service = ctx;
  }

  @Override
  public final void handleMessage(Message msg){

	switch(msg.what){
	case 0:
		service.handleCommand();
		break;
	case 1:
	{
		service.handleCommand();
		break;
	}
	default:
		break;
	}
  }
}
