/*
 * Runs the processor's generate step for the list item at index on its own thread; if that throws,
 * the stack trace is printed and the processor's running flag is cleared.
 */
package com.milavan.vmc;

import java.util.ArrayList;

final class VideoTaskThread extends Thread {

	private VMGenerator processor;
	private VMService service;
	private ArrayList<VMItem> list;
	private int index;
	
	VideoTaskThread(final VMGenerator processor, final VMService service, final ArrayList<VMItem> list,
			final int index) {
		this.processor = processor;
		this.service = service;
		this.list = list;
		this.index = index;
	}
	
	public final void run() {
		try {
			this.processor.generate(this.service, this.list.get(this.index));
		} catch (Exception error) {
			error.printStackTrace();
			
			this.processor.running = false;
		}
	}
}
