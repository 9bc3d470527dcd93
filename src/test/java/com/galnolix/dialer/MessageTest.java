/*
 * Exercises the message dialog and data-mode dialing against a local HTTP gateway that records
 * each request it accepts. Each test starts a fresh gateway on a free port with user and secret,
 * points the app's SMS or callback settings at it, and waits on the main looper for the toast the
 * app posts once the request finishes.
 */
package com.galnolix.dialer;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.galnolix.dialer.stubs.SmsGateway;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.List;

public class MessageTest extends Host
{
	private SmsGateway gateway;
	private MainActivity main;

	@Before
	public void startGateway() throws IOException
	{
		// Port 0 lets the system pick a free port, read back from the server address.
		gateway = new SmsGateway(0, "user", "secret");
	}

	@After
	public void stopGateway()
	{
		// stop(0) closes it at once so each test's port is released.
		gateway.server.stop(0);
	}

	/** The message tab shown with the SMS server settings, and its dialog. */
	private AlertDialog messageDialog(String password)
	{
		main = launch();
		MainActivity.setSmsUseCallback(false);
		MainActivity.setSmsServer("127.0.0.1");
		MainActivity.setSmsPort(gateway.server.getAddress().getPort());
		MainActivity.setSmsSourceAddr("1000");
		MainActivity.setSmsUser("user");
		MainActivity.setSmsPassword(password);
		// Switching to tab 1 brings up the message dialog, taken as the latest alert dialog.
		main.getTabHost().setCurrentTab(1);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void callbackSettings()
	{
		MainActivity.setCallbackServer("127.0.0.1");
		MainActivity.setCallbackPort(gateway.server.getAddress().getPort());
		MainActivity.setCallbackSourceAddr("2000");
		MainActivity.setCallbackUser("user");
		MainActivity.setCallbackPassword("secret");
	}

	/** Fills the dialog, taps Send and returns the message then shown. */
	private static String send(AlertDialog dialog, String number, String text) throws InterruptedException
	{
		((EditText)dialog.findViewById(R.id.phone_edit)).setText(number);
		((EditText)dialog.findViewById(R.id.message_edit)).setText(text);
		// The send runs on another thread, so the test waits until a new toast appears rather than
		// for any toast.
		int shown = ShadowToast.shownToastCount();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> ShadowToast.shownToastCount() > shown);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void messagesReachTheServer() throws InterruptedException
	{
		AlertDialog dialog = messageDialog("secret");
		assertEquals("Mensagem enviada", send(dialog, "(11) 9999-8888", "Ola mundo"));
		assertEquals("Mensagem enviada", send(dialog, "21 7777-6666", "Olá, até já"));
		assertEquals("Mensagem enviada", send(dialog, "21 7777-6666", "Pão & café, 2+2 #1"));
		// Numbers reach the gateway digits only, and accents, ampersand, plus and hash survive
		// percent-encoding intact.
		assertEquals(List.of("sms 1000 -> 1199998888: Ola mundo", "sms 1000 -> 2177776666: Olá, até já",
				"sms 1000 -> 2177776666: Pão & café, 2+2 #1"), gateway.received);
		assertTrue(dialog.isShowing());
	}

	@Test
	public void wrongPasswordIsNotSent() throws InterruptedException
	{
		AlertDialog dialog = messageDialog("wrong");
		assertEquals("Mensagem não enviada", send(dialog, "1199998888", "Ola"));
		// A wrong password gets 401, so nothing is recorded.
		assertEquals(List.of(), gateway.received);
	}

	@Test
	public void smsUseCallbackSendsThroughTheCallbackServer() throws InterruptedException
	{
		AlertDialog dialog = messageDialog("wrong");
		MainActivity.setSmsUseCallback(true);
		callbackSettings();
		main.getTabHost().setCurrentTab(0);
		// Leaving and reopening the tab makes the dialog pick up the settings changed after it was
		// shown; the source 2000 and the callback password are then used.
		main.getTabHost().setCurrentTab(1);
		assertEquals("Mensagem enviada", send(dialog, "1199998888", "Ola"));
		assertEquals(List.of("sms 2000 -> 1199998888: Ola"), gateway.received);
	}

	@Test
	public void emptyNumberOrTextIsRefusedAndCancelClears() throws InterruptedException
	{
		AlertDialog dialog = messageDialog("secret");
		assertEquals("Número destino inválido", send(dialog, "", "Ola"));
		assertEquals("Mensagem inválida", send(dialog, "1199998888", ""));
		assertTrue(dialog.isShowing());
		((EditText)dialog.findViewById(R.id.phone_edit)).setText("1199998888");
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Cancel clears the number field and returns to the Discar tab.
		waitFor(() -> main.getTabHost().getCurrentTab() == 0);
		assertEquals(0, main.getTabHost().getCurrentTab());
		assertEquals("", ((EditText)dialog.findViewById(R.id.phone_edit)).getText().toString());
		assertEquals(List.of(), gateway.received);
	}

	@Test
	public void dataModeDialAsksTheCallbackServer() throws InterruptedException
	{
		main = launch();
		MainActivity.setCallMode(MainActivity.CALL_DATA_MODE);
		MainActivity.setCentralAreaCode(0);
		callbackSettings();
		dial(main, "99998888");
		waitFor(() -> "Chamada solicitada".equals(ShadowToast.getTextOfLatestToast()));
		// The callback form of the record shows the request carried no message parameter.
		assertEquals(List.of("callback 2000 -> 99998888"), gateway.received);
	}
}
