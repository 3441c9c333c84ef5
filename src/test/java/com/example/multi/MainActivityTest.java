package com.example.multi;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startsWithItsScreenAndMenu() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertNotNull(activity.findViewById(R.id.ed_path));
		assertNotNull(activity.findViewById(R.id.pb));
		assertNotNull(activity.findViewById(R.id.tv_info));
		assertTrue(activity.onCreateOptionsMenu(new RoboMenu(activity)));
		View dialog = LayoutInflater.from(activity).inflate(R.layout.updiglog, null);
		assertNotNull(dialog.findViewById(R.id.tv_info_size));
	}
}
