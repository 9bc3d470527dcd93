/*
 * Checks what a plain launch sets up and what happens on tab switches, the back key and the About
 * tab.
 */
package com.galnolix.dialer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class StartTest extends Host
{
	private static int monitorState(MainActivity main)
	{
		// Reads the enabled state of the AppStateMonitor component from the package manager.
		return main.getPackageManager().getComponentEnabledSetting(new ComponentName(main, AppStateMonitor.class));
	}

	@Test
	public void start()
	{
		MainActivity main = launch();
		for (String tab : TABS)
			assertNotNull(tab, tab(main, tab));
		assertEquals(5, main.getTabWidget().getTabCount());
		assertEquals("Dial", main.getTabHost().getCurrentTabTag());
		// The monitor component is expected enabled once the app is running.
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, monitorState(main));
		// Launching requests READ_PHONE_STATE among its permissions.
		assertTrue(Arrays.asList(shadowOf((Activity)main).getLastRequestedPermission().requestedPermissions)
				.contains(Manifest.permission.READ_PHONE_STATE));
	}

	@Test
	public void switchingTabsTintsTheSelectedIcon()
	{
		MainActivity main = launch();
		main.getTabHost().setCurrentTab(2);
		for (int i = 0; i < 5; i++)
		{
			// Each tab indicator's first child is its icon; only the selected one carries the
			// rgb(51, 181, 229) tint, the others white, both with SRC_ATOP.
			ImageView icon = (ImageView)((LinearLayout)main.getTabWidget().getChildAt(i)).getChildAt(0);
			int color = (i == 2) ? Color.rgb(51, 181, 229) : Color.WHITE;
			assertEquals(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP), icon.getColorFilter());
		}
	}

	@Test
	public void backShowsExitAndDisablesTheMonitor()
	{
		MainActivity main = launch();
		// Back is consumed: it shows the exit text, finishes the activity and disables the
		// monitor.
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(main.getString(R.string.exit), ShadowToast.getTextOfLatestToast());
		assertTrue(main.isFinishing());
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, monitorState(main));
	}

	@Test
	public void aboutShowsTheVersion()
	{
		MainActivity main = launch();
		main.getTabHost().setCurrentTab(4);
		AppAbout about = tab(main, "About");
		// The About tab's view is the first child of the content frame, holding the name, a
		// newline and the version string.
		TextView text = (TextView)((ViewGroup)about.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("Discador\n" + main.getString(R.string.version), text.getText().toString());
	}
}
