package com.galnolix.dialer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Discar tab: the destination is stored in MainActivity, then the central is called (voice mode,
 * AppStateMonitor follows the call) or the callback server is asked for the call (data mode).
 */
public class AppDial extends Activity
{
	private EditText numberEdit;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Log.i("Discador", "Dial onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dial);
		
		numberEdit = findViewById(R.id.number_edit);
		
		// número vindo de um link tel: ou da aba de contatos
		registerReceiver(this.receiver, new IntentFilter("com.galnolix.dialer.dial_number"));
		
		findViewById(R.id.dial_button).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				dial(numberEdit.getText().toString());
			}
		});
	}
	
	@Override
	protected void onDestroy()
	{
		unregisterReceiver(this.receiver);
		super.onDestroy();
	}
	
	private void dial(String number)
	{
		if (number.equals(""))
		{
			showMessage("Número inválido");
			return;
		}
		MainActivity.setPhoneNumber(number);
		
		if (MainActivity.getCallMode() == MainActivity.CALL_VOICE_MODE)
		{
			// liga para a central; o número destino segue por DTMF quando ela retorna a chamada
			startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + MainActivity.getCentralNumber())));
			return;
		}
		
		// pede a chamada ao servidor de callback
		new Thread(new Runnable()
		{
			public void run()
			{
				final boolean sent = AppMessage.send(MainActivity.getCallbackServer(), MainActivity.getCallbackPort(),
						MainActivity.getCallbackSourceAddr(), MainActivity.getCallbackUser(),
						MainActivity.getCallbackPassword(), MainActivity.getPhoneNumber(), "");
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						showMessage(sent ? "Chamada solicitada" : "Chamada não solicitada");
					}
				});
			}
		}).start();
	}
	
	private void showMessage(String message)
	{
		Toast toast = Toast.makeText(AppDial.this, message, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
	
	BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String number = intent.getStringExtra("number");
			if (number != null)
				numberEdit.setText(number);
		}
	};
}
