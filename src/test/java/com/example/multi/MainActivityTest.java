/*
 * Drives MainActivity end to end against a local Jetty server that holds a 50,000-byte random
 * file. Each download test types a URL, clicks the download button and pumps the main looper until
 * the progress bar or a toast settles. A successful run must leave a byte-identical a.bin in
 * external storage, show 100% text, leave no saved progress rows and raise no toast. One test
 * prefills progress to check that a download resumes. A missing file, or a server that ignores
 * Range, must show a failure toast.
 */
package com.example.multi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.example.dao.DownloadDao;
import com.example.domain.DownloadInfo;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private MainActivity activity;
	private FileServer server;
	private byte[] data = new byte[50000];

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The fixed seed gives the same content on every run, so a failing comparison can be
		// replayed.
		new Random(3).nextBytes(data);
		Files.write(new File(folder.getRoot(), "a.bin").toPath(), data);
		server = new FileServer(folder.getRoot());
	}

	@After
	public void tearDown() throws Exception {
		server.server.stop();
	}

	@Test
	public void startsWithItsScreenAndMenu() {
		assertNotNull(activity.findViewById(R.id.ed_path));
		assertNotNull(activity.findViewById(R.id.pb));
		assertNotNull(activity.findViewById(R.id.tv_info));
		assertTrue(activity.onCreateOptionsMenu(new RoboMenu(activity)));
		View dialog = LayoutInflater.from(activity).inflate(R.layout.updiglog, null);
		assertNotNull(dialog.findViewById(R.id.tv_info_size));
	}

	// 在ed_path输入地址，点击下载按钮
	private void start(String path) {
		EditText ed_path = (EditText) activity.findViewById(R.id.ed_path);
		ed_path.setText(path);
		((ViewGroup) ed_path.getParent()).getChildAt(1).performClick();
	}

	private void download(String path) throws Exception {
		start(path);
		final ProgressBar pb = (ProgressBar) activity.findViewById(R.id.pb);
		// Requiring max to equal the file length and progress to equal max means the length was
		// fetched and the threads together reported every byte.
		FileServer.idleUntil(() -> pb.getMax() == data.length && pb.getProgress() == pb.getMax());
		assertArrayEquals(data, Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "a.bin").toPath()));
		assertEquals("下载:100%", ((TextView) activity.findViewById(R.id.tv_info)).getText().toString());
		// A finished download is expected to remove its progress rows for the path.
		assertFalse(new DownloadDao(activity).isExist(path));
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void downloadsInThreeThreads() throws Exception {
		download(server.url + "a.bin");
	}

	@Test
	public void resumesWhereEachThreadStopped() throws Exception {
		String path = server.url + "a.bin";
		// The block size rounds up: 50000 / 3 + 1 = 16667. Thread ranges therefore start at 0,
		// 16667 and 33334, and the last thread owns 50000 - 33334 = 16666 bytes.
		int block = data.length / 3 + 1;
		int[] done = { block, 12345, data.length - 2 * block };// 第一个和最后一个线程已下载完
		DownloadDao dao = new DownloadDao(activity);
		RandomAccessFile raf = new RandomAccessFile(new File(Environment.getExternalStorageDirectory(), "a.bin"), "rw");
		raf.setLength(data.length);
		for (int i = 0; i < 3; i++) {
			DownloadInfo info = new DownloadInfo(0, path, String.valueOf(i), done[i]);
			dao.save(info);
			dao.update(info);
			raf.seek(i * block);
			// Each thread's finished bytes are written at the start of its block, so a resuming
			// thread must continue from i * block + done[i]. Thread 1 has 12345 of its 16667
			// bytes, and threads 0 and 2 are complete.
			raf.write(data, i * block, done[i]);
		}
		raf.close();
		// 若线程从头下载，进度会超过总数，记录不会被删除
		download(path);
	}

	@Test
	public void showsFailureForAMissingFile() throws Exception {
		start(server.url + "missing.bin");
		FileServer.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void showsFailureWhenTheServerIgnoresRange() throws Exception {
		HttpServer plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		plain.createContext("/", x -> {
			// This server always answers 200 with the whole body and never looks at a Range
			// header, which the activity is expected to report as a failure.
			x.sendResponseHeaders(200, data.length);
			x.getResponseBody().write(data);
			x.close();
		});
		plain.start();
		start("http://127.0.0.1:" + plain.getAddress().getPort() + "/a.bin");
		FileServer.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		plain.stop(0);
		assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
	}
}
