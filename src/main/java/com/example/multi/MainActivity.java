/*
 * Screen that takes a URL, runs DownloadManager on a background thread, and shows progress. The
 * listener callbacks fire on worker threads, so they only post messages to mHandler, which updates
 * the views on the thread that created it. onCreate sets DownloadDao.daourl before any download.
 * The saved progress rows for the path are deleted once the bar reaches its maximum.
 */
package com.example.multi;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.example.dao.DownloadDao;
import com.example.download.DownloadManager;
import com.example.inter.ProgressBarListener;

public class MainActivity extends Activity {
	private TextView tv_info;
	private EditText ed_path;
	private ProgressBar pb;

	protected static final int SET_PROGRESS_MAX = 1;// 设置进度条最大值
	protected static final int UPDATE_PROGRESS = 2;// 进度条更新
	protected static final int ERROR_DOWNLOAD = 0;// 下载失败

	private DownloadManager manager;
	private DownloadDao downloadDao;

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SET_PROGRESS_MAX:
				int max = (Integer) msg.obj;
				pb.setMax(max);
				break;
			case UPDATE_PROGRESS:        //做一下异步消息处理机制，实现边下载边更新进度条
				// Progress messages carry increments, not totals, so each one is added to the
				// bar's current value; resumed bytes arrive the same way.
				int progress = pb.getProgress();
				int increase = (Integer) msg.obj;
				progress += increase;
				pb.setProgress(progress);
				int total = pb.getMax();
				// The percentage uses float division and then truncates, so 50 of 200 shows 25%.
				tv_info.setText("下载:" + (int) (((float) progress / total) * 100) + "%");
				// Reaching exactly the maximum clears the stored rows, so the next download of
				// this URL starts fresh.
				if (total==progress) {
					downloadDao.delete(ed_path.getText().toString());
				}
				break;

			case ERROR_DOWNLOAD:
				Toast.makeText(MainActivity.this, "下载失败", Toast.LENGTH_SHORT).show();
				break;

			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		ed_path = (EditText) super.findViewById(R.id.ed_path);
		pb = (ProgressBar) super.findViewById(R.id.pb);
		tv_info = (TextView) super.findViewById(R.id.tv_info);

		manager = new DownloadManager(this);
		downloadDao = new DownloadDao(this);
		
		UpdateAPK up = new UpdateAPK(this);
		UpdateAPK.apkname="PrajnaChess.apk";
		up.strPublishID="";
		// Must be assigned before any DownloadDao method runs, because every URI is built from it.
		DownloadDao.daourl="com.example.multi.download";
		
		if (up.isNetworkAvailable()) {
			up.getServerVer();
		}

	}

	public void download(View v) {
		final String path = ed_path.getText().toString();
		// Network work runs off the UI thread. A thrown exception and the listener's getError both
		// end up as ERROR_DOWNLOAD.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					manager.download(path, Environment.getExternalStorageDirectory(), manager.getFileName(path), new ProgressBarListener() {
						@Override
						public void getMax(int max) {
							mHandler.obtainMessage(SET_PROGRESS_MAX, max).sendToTarget();
						}
						@Override
						public void getDownload(int progress) {
							mHandler.obtainMessage(UPDATE_PROGRESS, progress).sendToTarget();
						}
						@Override
						public void getError(int code) {
							mHandler.sendEmptyMessage(ERROR_DOWNLOAD);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(ERROR_DOWNLOAD);
				}
			}
		}).start();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
}
