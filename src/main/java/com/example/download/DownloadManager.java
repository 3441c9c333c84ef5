/*
 * Starts a ranged, multi-threaded HTTP download. It reads the content length, creates or resumes
 * progress rows, preallocates the target file, splits it into THREAD_SIZE blocks, and starts one
 * DownloadThread per block. The method returns once the threads are started; progress and failures
 * arrive later through the ProgressBarListener.
 */
package com.example.download;

import android.content.Context;

import com.example.dao.DownloadDao;
import com.example.domain.DownloadInfo;
import com.example.inter.ProgressBarListener;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadManager {
	private static final int THREAD_SIZE = 3;
	private DownloadDao downloadDao;
	private File file;
	private Context context;

	public DownloadManager(Context context) {
		this.context = context;
		downloadDao = new DownloadDao(context);
	}

	public File getFile() {
		return file;
	}

	/**
	 * 
	 * @param path
	 *            下载的路径
	 * @param target
	 *            存放文件的路径
	 * @param p
	 */
	public void download(String path, File target, String name, ProgressBarListener p) throws Exception {
		URL url = new URL(path);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(10 * 1000);
		conn.setRequestMethod("GET");
		System.out.println("#########download###########" + conn.getResponseCode());
		if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
			int size = conn.getContentLength();
			p.getMax(size);

			// 判断数据库中是否存在数据信息，如果存在就查出下载位置继续下载
			if (downloadDao.isExist(path)) {
				// On resume, the previously saved bytes are reported as a single increment, so the
				// listener's running total starts from there.
				p.getDownload(downloadDao.queryCount(path));
			} else { // 如果数据不存在就为每个线程创建一条记录
				for (int i = 0; i < THREAD_SIZE; i++) {
					DownloadInfo info = new DownloadInfo();
					info.setPath(path);
					info.setThreadId(String.valueOf(i));
					downloadDao.save(info);
				}
			}

			file = new File(target, name);
			RandomAccessFile raf = new RandomAccessFile(this.file, "rwd");
			// Sizing the file up front lets each thread seek to its own offset and write
			// independently.
			raf.setLength(size);
			raf.close();

			// 对应每个线程开始下载的位置
			int mark = size % THREAD_SIZE;
			// Rounds the block size up: a size of 10 gives block 4 and ranges 0-3, 4-7 and 8-11,
			// while a size of 9 gives block 3.
			int block = (mark == 0) ? (size / THREAD_SIZE) : (size / THREAD_SIZE + 1);

			for (int i = 0; i < THREAD_SIZE; i++) {
				new DownloadThread(i, path, file, p, block, context).start();
			}

		} else {
			p.getError(-1);
		}

	}

	public String getFileName(String path) {
		return path.substring(path.lastIndexOf("/") + 1);
	}

}
