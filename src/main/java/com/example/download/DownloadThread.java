/*
 * Downloads one block of the file with an HTTP Range request and writes it at the matching offset,
 * resuming from the progress stored for its path and thread ID. After each read it reports the
 * byte increment to the listener and saves the thread's cumulative total. An interrupted run can
 * therefore restart where it stopped.
 */
package com.example.download;

import android.content.Context;

import com.example.dao.DownloadDao;
import com.example.domain.DownloadInfo;
import com.example.inter.ProgressBarListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadThread extends Thread {

	private int threadId;
	private String path;
	private File file;
	private ProgressBarListener listener;
	private int block;// 每个线程要下载的大小
	private int startPosition;
	private int endPosition;
	private DownloadDao downloadDao;

	/**
	 * 
	 * @param threadId
	 *            第几个线程
	 * @param path
	 *            下载的路径
	 * @param file
	 *            存放文件的路径
	 * @param listener
	 *            进度监听
	 * @param block
	 *            每个线程下载数
	 * @param context
	 *            上下文
	 */
	public DownloadThread(int threadId, String path, File file, ProgressBarListener listener, int block, Context context) {
		this.threadId = threadId;
		this.path = path;
		this.file = file;
		this.listener = listener;
		this.block = block;
		downloadDao = new DownloadDao(context);
		startPosition = threadId * block;
		// The range is inclusive: threadId 2 with block 4 covers bytes 8 to 11.
		endPosition = (threadId + 1) * block - 1;
	}

	@Override
	public void run() {
		super.run();

		try {
			DownloadInfo info = new DownloadInfo();
			info.setPath(path);
			info.setThreadId(String.valueOf(threadId));
			int len = downloadDao.query(info);
			startPosition += len;
			// Skips work once saved progress reaches the block end or the file end. For example,
			// with a start of 8, 2 saved bytes and a 10-byte file, the start becomes 10 and the
			// thread returns.
			if (startPosition > endPosition || startPosition >= file.length()) {
				return;// 这个线程的块已经下载完
			}
			int total = len;
			RandomAccessFile raf = new RandomAccessFile(file, "rwd");
			raf.seek(startPosition);
			URL url = new URL(path);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5 * 1000);
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Range", "bytes=" + startPosition + "-" + endPosition);
			// Any response other than 206 Partial Content means the server ignored the range, so
			// writing at the seek offset is refused and the error path runs.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {// 服务器没有按Range返回
				throw new IOException("Range not supported: " + conn.getResponseCode());
			}
			InputStream is = conn.getInputStream();
			byte[] buffer = new byte[8192];
			while ((len = is.read(buffer)) != -1) {
				raf.write(buffer, 0, len);
				listener.getDownload(len);

				total += len;
				info.setDownloadSize(total);

				downloadDao.update(info);
			}
			raf.close();
			is.close();
		} catch (Exception e) {
			// Any failure, including a refused range, is reported as code -1; progress saved so
			// far stays in the store.
			listener.getError(-1);
		}

	}
}
