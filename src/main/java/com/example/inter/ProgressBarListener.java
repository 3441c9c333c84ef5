/*
 * Callbacks that report total size, byte increments and failures during a download.
 */
package com.example.inter;

public interface ProgressBarListener {
	
	public void getMax(int max);
	
	public void getDownload(int progress);

	public void getError(int code);
}
