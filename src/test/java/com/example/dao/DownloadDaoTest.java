/*
 * Exercises DownloadDao against a live MainActivity context. It saves three thread rows for one
 * path plus one row for another path, and updates the sizes of two of them. It then checks the
 * per-thread reads, the total for the path, and deletion first by single row and then by whole
 * path.
 */
package com.example.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.example.domain.DownloadInfo;
import com.example.multi.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadDaoTest {

	@Test
	public void keepsEachThreadsProgressOfAPath() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		DownloadDao dao = new DownloadDao(activity);
		String path = "http://127.0.0.1/a.bin";
		DownloadInfo[] infos = new DownloadInfo[3];
		for (int i = 0; i < 3; i++) {
			// Each thread of the path is told apart only by its thread id string "0", "1" or "2",
			// and every row starts with size 0.
			infos[i] = new DownloadInfo(0, path, String.valueOf(i), 0);
			dao.save(infos[i]);
		}
		// This row on a second path checks that path-wide totals and deletes leave other paths
		// alone.
		dao.save(new DownloadInfo(0, "http://127.0.0.1/b.bin", "0", 0));
		infos[0].setDownloadSize(100);
		dao.update(infos[0]);
		infos[2].setDownloadSize(30);
		dao.update(infos[2]);

		assertEquals(100, dao.query(infos[0]));
		assertEquals(0, dao.query(infos[1]));
		// queryCount sums all threads of the path: 100 + 0 + 30 = 130. After the row for thread 0
		// is deleted, only 30 remains.
		assertEquals(130, dao.queryCount(path));
		assertTrue(dao.isExist(path));

		dao.delete(infos[0]);
		assertEquals(0, dao.query(infos[0]));
		assertEquals(30, dao.queryCount(path));

		dao.delete(path);
		assertFalse(dao.isExist(path));
		assertTrue(dao.isExist("http://127.0.0.1/b.bin"));
	}
}
