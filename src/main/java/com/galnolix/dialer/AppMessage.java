/*
 * Keeps a message dialog on screen where the user types or picks a destination number and a text,
 * then sends them as an HTTP GET to either an SMS server or a callback server, chosen in onResume
 * from MainActivity settings. The send runs on a worker thread, which broadcasts a "message"
 * action with an optional "error" extra. The receiver registered in onCreate shows the result and
 * reopens the dialog, and it also accepts a "message_number" broadcast that fills the number
 * field. The closeDialog flag decides whether the dialog's dismiss listener shows it again.
 */
package com.galnolix.dialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

public class AppMessage extends Activity
{
	/**
	 * Request code that lets onActivityResult tell the contact picker's reply apart from other
	 * results.
	 */
	static final int PICK_CONTACT_REQUEST = 101;
	
	private String server = "";
	private int port = 0;
	private String sourceAddr = "";
	private String user = "";
	private String password = "";
	private String phoneNumber = "";
	private String message = "";
	private EditText phoneEdit;
	private EditText messageEdit;
	private AlertDialog dialog; 
	private ProgressDialog pd = null;
	/**
	 * The dismiss listener reads this flag: false means the dialog closed after a validation
	 * failure and must reappear at once, while the send and cancel paths set it true so the dialog
	 * stays closed until the receiver or onResume shows it.
	 */
	private Boolean closeDialog = false;
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	Log.i("Discador", "Messenger onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
        IntentFilter filter = new IntentFilter();
	    filter.addAction("com.galnolix.dialer.message");
	    filter.addAction("com.galnolix.dialer.message_number");
	    // Registered here and unregistered in onDestroy, so broadcasts are handled for the
	    // activity's whole lifetime, not only while it is resumed.
	    registerReceiver(this.receiver, filter);
	    
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.title_activity_message);

        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.activity_message, null);
	    builder.setView(view);

	    builder.setPositiveButton(R.string.send, new DialogInterface.OnClickListener()
	    {
	        public void onClick(DialogInterface dialog, int id)
	        {
	    		// AlertDialog buttons dismiss the dialog after this handler returns, so each
	    		// branch sets closeDialog first to decide whether the dismiss listener reopens it.
	    		phoneNumber = phoneEdit.getText().toString();
	    		message = messageEdit.getText().toString();
	    		if ((phoneNumber != null) && (!phoneNumber.equals("")))
	    		{
	    			// Removes every non-digit character, so "(11) 9876-5432" becomes "1198765432".
	    			phoneNumber = phoneNumber.replaceAll("\\D", "");
	    			if ((message != null) && (!message.equals("")))
	    			{
	    				closeDialog = true;
	    				pd = ProgressDialog.show(AppMessage.this, "Aguarde", "Enviando...", true, true);
		    	        // Network I/O is not allowed on Android's main thread. The result travels
		    	        // back as a broadcast so that the toast and the dialog are handled by the
		    	        // receiver on the main thread.
		    	        new Thread(new Runnable()
						{
							public void run()
							{
								Intent broadcastIntent = new Intent("com.galnolix.dialer.message");
					    	    // Only a failed send adds the "error" extra, so the receiver
					    	    // treats an intent without it as success.
					    	    if (!send(phoneNumber, message))
					    	    	broadcastIntent.putExtra("error", "Mensagem não enviada");
					    	    pd.dismiss();
					    	    sendBroadcast(broadcastIntent);
							}
						}).start();
	    			}
	    			else
	    			{
	    				showMessage("Mensagem inválida");
	    				closeDialog = false;
	    			}
	    		}
	    		else
	    		{
	    			showMessage("Número destino inválido");
	    			closeDialog = false;
	    		}
	        }
	    });	    
	    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
	    {
			public void onClick(DialogInterface dialog, int which)
			{
				closeDialog = true;
				phoneNumber = "";
				phoneEdit.setText("");
				message = "";
				messageEdit.setText("");
				((TabActivity)getParent()).getTabHost().setCurrentTab(0);
			}
	    });
	    
	    View button = view.findViewById(R.id.contact_button);
	    button.setOnClickListener(new View.OnClickListener()
	    {
			public void onClick(View v)
			{
				if (v.getId() == R.id.contact_button)
					pickContact();
			}
	    });

	    phoneEdit = view.findViewById(R.id.phone_edit);

	    messageEdit = view.findViewById(R.id.message_edit);

        dialog = builder.create();
        dialog.setCancelable(false);
        // Because the dialog is not cancelable, back presses and outside touches cannot dismiss
        // it, which leaves the two buttons as the only ways to close it.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
	    {
			public void onDismiss(DialogInterface dialog)
			{
				if (!closeDialog)
					AppMessage.this.dialog.show();
			}
	    });
    }
    
    @Override
    protected void onResume()
    {
    	super.onResume();
    	
    	// Chooses which settings set fills the fields that the instance send method later uses.
    	if (!MainActivity.getSmsUseCallback())
    	{
	        server = MainActivity.getSmsServer();
	        port = MainActivity.getSmsPort();
	        sourceAddr = MainActivity.getSmsSourceAddr();
	        user = MainActivity.getSmsUser();
	        password = MainActivity.getSmsPassword();
    	}
    	else
    	{
	        server = MainActivity.getCallbackServer();
	        port = MainActivity.getCallbackPort();
	        sourceAddr = MainActivity.getCallbackSourceAddr();
	        user = MainActivity.getCallbackUser();
	        password = MainActivity.getCallbackPassword();
    	}
        Log.i("Discador", "Server:" + server + " Port:" + port + " SourceAddr:" + sourceAddr + " User:" + user);
    	// These checks only warn the user: the dialog is shown whatever the result.
    	if ((server == null) || (server.equals("")))
    		showMessage("Endereço do Servidor SMS inválido");
    	else if ((sourceAddr == null) || (sourceAddr.equals("")))
    		showMessage("Número Origem do SMS inválido");
		dialog.show();
    }

    @Override
    public void finish()
    {
	    // The progress dialog may still be showing if the activity finishes while a send is in
	    // flight.
	    if (pd != null)
	    	pd.dismiss();
    	super.finish();
    }
    
    @Override
    protected void onDestroy()
    {
    	unregisterReceiver(this.receiver);
    	super.onDestroy();
    }
    
    private void pickContact()
	{
		Intent pickContactIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
		pickContactIntent.setType(Phone.CONTENT_TYPE);
		startActivityForResult(pickContactIntent, PICK_CONTACT_REQUEST);
	}
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        // Reads the NUMBER column of the first row at the URI the picker returned, then passes it
        // to setPhoneNumber.
        if (requestCode == PICK_CONTACT_REQUEST)
        {
            if (resultCode == RESULT_OK) 
            {
                Uri contactUri = intent.getData();
                String[] projection = { Phone.NUMBER };
                Cursor cursor = getContentResolver().query(contactUri, projection, null, null, null);
                cursor.moveToFirst();
                String number = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
                cursor.close();
        		setPhoneNumber(number);
            }
        }
    }
    
    public void setPhoneNumber(String number)
    {
		// Uses the same digit stripping as the send button. The "message_number" broadcast also
		// calls this method.
		phoneNumber = number.replaceAll("\\D", "");
		phoneEdit.setText(phoneNumber);
    }
    
    private void showMessage(String message)
    {
    	Toast toast = Toast.makeText(AppMessage.this, message, Toast.LENGTH_SHORT);
    	toast.setGravity(Gravity.CENTER, 0, 0);
    	toast.show();
    }
    
    private boolean send(String destNumber, String message)
    {
    	// Percent-encodes the text and adds it as the last query parameter after destaddr.
    	return send(server, port, sourceAddr, user, password, destNumber, "&message=" + Uri.encode(message));
    }
    
    // também usado por AppDial, sem mensagem, para pedir a chamada ao servidor de callback
    static boolean send(String server, int port, String sourceAddr, String user, String password, String destNumber, String params)
    {
    	String strUrl;
    	if (port != 0)
    		strUrl = "http://" + server + ":" + port + "/?sourceaddr=" + Uri.encode(sourceAddr) + "&destaddr=" + Uri.encode(destNumber) + params;
    	else
    		strUrl = "http://" + server + "/?sourceaddr=" + Uri.encode(sourceAddr) + "&destaddr=" + Uri.encode(destNumber) + params;
    	
    	Log.i("Discador", "URL:" + strUrl);
    	
    	HttpURLConnection conn = null;
    	try
    	{
    		URL url = new URL(strUrl);
    		// The values are percent-encoded (UTF-8) above, so accents and a text's '&', '#' and '+' reach the server as typed
    		URI site = url.toURI();
    		conn = (HttpURLConnection) site.toURL().openConnection();
    		
	        conn.setUseCaches(false);
	        conn.setRequestProperty("User-Agent", "galnoLix");
	        conn.setConnectTimeout(10000);
	        conn.setInstanceFollowRedirects(true);
	        conn.setRequestProperty("Connection", "close");
	        // Basic authentication is added only when both user and password are non-empty.
	        // NO_WRAP keeps the Base64 text on one line, as a header value needs.
	        if ((!user.equals("")) && (!password.equals("")))
	        {
    	        String userPassword = user + ":" + password;
    	        byte[] userPasswordBytes = userPassword.getBytes();
    	        conn.setRequestProperty("Authorization", "Basic " + new String(Base64.encode(userPasswordBytes, 0, userPasswordBytes.length, Base64.NO_WRAP)));
	        }
            conn.connect();
            int respCode = conn.getResponseCode();
	        Log.i("Discador", "Status:" + respCode);
            	        
	        // Only status 200 counts as success. Any other status, including other 2xx codes, and
	        // any exception fall through to return false.
	        if (respCode == 200)
	        	return true;
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    	finally
    	{
   			// Because it runs in finally, the connection is released on the success return as well
   			// as on every failure path.
   			if (conn != null)
   				conn.disconnect();
    	}
    	return false;
    }    
    
    /**
     * The receiver is a field initializer, so it already exists when onCreate registers it.
     */
    BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			Log.i("Discador", "Action:" + action);
			
			if (action.equals("com.galnolix.dialer.message"))
			{
				String error = intent.getStringExtra("error");
				if (error != null)
					showMessage(error);
				else
				{
					showMessage("Mensagem enviada");
				}
				// Reopens the dialog after each send result, because the positive button closed it
				// with closeDialog set to true.
				dialog.show();
			}
			else if (action.equals("com.galnolix.dialer.message_number"))
			{
				// Broadcasts without extras or without a "number" string are ignored, which leaves
				// the current field value in place.
				if (intent.getExtras() != null)
				{
					String number = intent.getExtras().getString("number");
					if (number != null)
						setPhoneNumber(number);
				}
			}
		}
	};
}
