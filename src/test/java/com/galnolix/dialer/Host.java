package com.galnolix.dialer;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityGroup;
import android.app.TabActivity;
import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.Toast;
import android.widget.ToastPresenter;

import com.galnolix.dialer.stubs.ContactsProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;

import java.util.function.BooleanSupplier;

/**
 * The host: Robolectric plays the phone. Its fake tabs give way to the framework's own code, a
 * toast gets the default view a device at target 29 gives it, the contacts provider stand-in is
 * registered, and MainActivity is started as the launcher starts it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Host
{
	static final String[] TABS = { "Dial", "Message", "Contacts", "Settings", "About" };

	@Implements(TabActivity.class)
	public static class TabActivityShadow extends ShadowActivity {}

	@Implements(ActivityGroup.class)
	public static class ActivityGroupShadow extends ShadowActivity {}

	@Implements(TabHost.class)
	public static class TabHostShadow extends ShadowViewGroup {}

	@Implements(TabHost.TabSpec.class)
	public static class TabSpecShadow {}

	@Implements(value = SdkSandboxActivityAuthority.class, isInAndroidSdk = false)
	public static class SandboxShadow
	{
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent)
		{
			return false;
		}
	}

	@Implements(Toast.class)
	public static class ToastShadow extends ShadowToast
	{
		@Implementation
		protected static Toast makeText(Context context, CharSequence text, int duration)
		{
			Toast toast = ShadowToast.makeText(context, text, duration);
			toast.setView(ToastPresenter.getTextToastView(context, text));
			return toast;
		}
	}

	@Before
	public void registerContacts()
	{
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
	}

	static MainActivity launch(Intent intent)
	{
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		for (String tab : TABS)
			shadowOf(main.getLocalActivityManager().getActivity(tab)).setParent(main);
		return main;
	}

	static MainActivity launch()
	{
		return launch(new Intent(Intent.ACTION_MAIN));
	}

	@SuppressWarnings("unchecked")
	static <T> T tab(MainActivity main, String tab)
	{
		return (T) main.getLocalActivityManager().getActivity(tab);
	}

	/** Types the number (null: leaves the field as it is) in the Discar tab and taps Discar. */
	static EditText dial(MainActivity main, String number)
	{
		AppDial dial = tab(main, "Dial");
		EditText edit = dial.findViewById(R.id.number_edit);
		if (number != null)
			edit.setText(number);
		dial.findViewById(R.id.dial_button).performClick();
		return edit;
	}

	/** Runs the main looper until the condition holds (work of other threads posts to it). */
	static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
		{
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
