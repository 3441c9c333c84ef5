/*
 * Plain holder for one progress record: the download path, a thread ID kept as a string, and the
 * number of bytes that thread has written.
 */
package com.example.domain;

public class DownloadInfo {

	private int _id;
	private String path;
	private String threadId;
	private int downloadSize;
	
	public DownloadInfo(){
		
	}
	
	/**
	 * Sets all four fields; the no-argument constructor instead leaves path and threadId null and
	 * both numbers 0.
	 */
	public DownloadInfo(int _id, String path, String threadId, int downloadSize) {
		this._id = _id;
		this.path = path;
		this.threadId = threadId;
		this.downloadSize = downloadSize;
	}

	public int get_id() {
		return _id;
	}
	public void set_id(int _id) {
		this._id = _id;
	}
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public String getThreadId() {
		return threadId;
	}
	public void setThreadId(String threadId) {
		this.threadId = threadId;
	}
	public int getDownloadSize() {
		return downloadSize;
	}
	public void setDownloadSize(int downloadSize) {
		this.downloadSize = downloadSize;
	}
   
	
}
