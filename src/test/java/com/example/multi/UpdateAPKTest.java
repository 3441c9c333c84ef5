/*
 * Tests UpdateAPK's version check and APK update flow against a Jetty server that serves both an
 * update.xml and a random 40,000-byte APK. check writes an update.xml with minimum, prompt and
 * maximum versions, runs getServerVer and returns the latest dialog. The tests then check which
 * dialog an app at version 1 sees. They also cover the download and install intent, failure
 * handling, the saved finish flag and the prompt for an APK that is waiting to be installed.
 */
package com.example.multi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.example.dao.DownloadDao;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateAPKTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private MainActivity activity;
	private FileServer server;
	private UpdateAPK up;
	private byte[] apk = new byte[40000];

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Any AsyncTask runs inline on the calling thread instead of on a background pool.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		new Random(5).nextBytes(apk);
		Files.write(new File(folder.getRoot(), "PrajnaChess.apk").toPath(), apk);
		server = new FileServer(folder.getRoot());
		up = new UpdateAPK(activity);
		// updateurl is pointed at the server root, so getServerVer is expected to fetch
		// com.example.multi/update.xml below it.
		up.updateurl = server.url;
	}

	@After
	public void tearDown() throws Exception {
		server.server.stop();
	}

	// 应用版本为1
	private AlertDialog check(int min, int prompt, int max, String apkfile) throws Exception {
		File dir = folder.newFolder("com.example.multi");
		String xml = "<?xml version=\"1.0\" encoding=\"gbk\"?>\n<update>\n"
				+ "<apkpara1 value=\"" + min + "\"/>\n<apkpara2 value=\"" + prompt + "\"/>\n<apkpara3 value=\"" + max + "\"/>\n"
				+ "<apkpara4 value=\"" + server.url + apkfile + "\"/>\n"
				+ "<apkpara5 value=\"请更新\\n新版本\"/>\n<apkpara6 value=\"有新版本\"/>\n</update>\n";
		// The bytes are encoded as GBK to match the encoding named in the XML declaration. The
		// literal backslash-n in apkpara5 must come out as a real newline in the dialog message.
		Files.write(new File(dir, "update.xml").toPath(), xml.getBytes("GBK"));
		up.getServerVer();
		// Idling the main looper lets a dialog posted by the check be shown before it is read.
		ShadowLooper.idleMainLooper();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	// 下载目录AutoUpdate（FILE_PATH在类加载时取外部存储目录）
	private File downloaded(String name) throws Exception {
		Field f = UpdateAPK.class.getDeclaredField("FILE_PATH");
		f.setAccessible(true);
		return new File((String) f.get(null), name);
	}

	@Test
	public void forcesUpdateAtOrBelowMinimum() throws Exception {
		// Version 1 equals the minimum 1, so this is the forced case.
		AlertDialog d = check(1, 2, 3, "PrajnaChess.apk");
		assertEquals("重要提示", shadowOf(d).getTitle());
		assertEquals("请更新\n新版本", shadowOf(d).getMessage());
		assertFalse(shadowOf(d).isCancelable());
	}

	@Test
	public void offersUpdateUpToPromptVersion() throws Exception {
		// With minimum 0 and prompt 1, version 1 sits above the minimum but within the prompt, so
		// the user may decline.
		AlertDialog d = check(0, 1, 3, "PrajnaChess.apk");
		assertTrue(d.isShowing());
		assertEquals("友情提示", shadowOf(d).getTitle());
		assertEquals("有新版本", shadowOf(d).getMessage());
		assertEquals("更新", d.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		assertEquals("暂不更新", d.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
	}

	@Test
	public void saysNothingAtMaximum() throws Exception {
		// A prompt of 0 puts version 1 above it, and no dialog is expected at all.
		assertNull(check(0, 0, 1, "PrajnaChess.apk"));
	}

	@Test
	public void downloadsAndInstallsTheApk() throws Exception {
		// Removing the AutoUpdate folder first makes the download cover the case where it must
		// create that folder.
		downloaded("").delete();// AutoUpdate目录还不存在
		check(1, 2, 3, "PrajnaChess.apk").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The flow ends by starting the installer activity, so the test waits for a started intent
		// rather than for progress.
		FileServer.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		File file = downloaded("PrajnaChess.apk");
		assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
		assertTrue(up.Getfinishstate());
		// As with MainActivity downloads, the progress rows for the APK URL are expected to be
		// gone once it finishes.
		assertFalse(new DownloadDao(activity).isExist(up.updataurlapk));
		assertFalse(up.myDialog.isShowing());
		Intent i = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals(Uri.parse("file://" + file), i.getData());
		assertEquals("application/vnd.android.package-archive", i.getType());
	}

	@Test
	public void showsFailureForAMissingApk() throws Exception {
		check(1, 2, 3, "missing.apk").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		FileServer.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
		assertFalse(up.myDialog.isShowing());
	}

	@Test
	public void keepsFinishStateUnderPublishId() {
		// The flag reads true before anything is saved. Savefinishstate stores it under key
		// updatefinish in preferences named by strPublishID.
		assertTrue(up.Getfinishstate());
		up.Savefinishstate(activity, false);
		assertFalse(up.Getfinishstate());
		assertFalse(activity.getSharedPreferences(up.strPublishID, Context.MODE_PRIVATE).getBoolean("updatefinish", true));
	}

	@Test
	public void offersAPendingNewerApk() throws Exception {
		File file = downloaded(UpdateAPK.apkname);
		file.getParentFile().mkdirs();
		// This needs a built APK at target/multi.apk, so the package must be built before the test
		// runs. Argument 0 keeps the file and shows a prompt, while argument 1 removes it.
		Files.copy(new File("target/multi.apk").toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		assertFalse(up.getInstall(0, true));
		assertEquals("您有一个更新尚未安装", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertTrue(file.exists());
		assertTrue(up.getInstall(1, true));
		assertFalse(file.exists());
	}

	@Test
	public void saysUpToDate() {
		up.notNewVersionUpdate(activity);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("软件更新", shadowOf(d).getTitle());
		// The message is built from the package name and version code 1.
		assertEquals("当前版本com.example.multi Code:1\n已是最新", shadowOf(d).getMessage());
	}
}
