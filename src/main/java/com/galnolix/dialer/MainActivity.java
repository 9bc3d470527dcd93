/*
 * Hosts the dialer's five tabs and keeps every setting in static fields that other screens read
 * and write through static getters and setters. onCreate loads the stored preferences into those
 * fields and enables the AppStateMonitor component. It then adds the central number to the
 * contacts when no contact matches it, looks up the operator's CSC from the network code, builds
 * the tabs and asks for phone and contact permissions. onResume takes a number handed in by a VIEW
 * intent, broadcasts it and stores it through setPhoneNumber. getCentralNumber and setPhoneNumber
 * rewrite numbers from the area codes, the CSC and the local and long-distance lengths, so
 * loadSettings and getProviderCsc must run before their results can be relied on; finish disables
 * the monitor again.
 */
package com.galnolix.dialer;

import android.Manifest;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Each tab runs its own activity inside this TabActivity, and those activities share state with it
 * through the static fields below, which keep their last values across instances of this activity.
 */
public class MainActivity extends TabActivity
{
	// opções principais
	private static boolean		useSharpEnter                   = false;
	/**
	 * noChargeCall switches on the extra prefixing at the end of getCentralNumber.
	 */
	private static boolean		noChargeCall                    = false;
	private static boolean		enableSpeaker                   = false;
	
	// objeto para gerenciar mensagens dos módulos
	AppMessage      			appMessenger;
	
	// configurações do serviço de discagem
	private static String   	centralNumber                   = "";
	/**
	 * Both area codes use 0 as unset, and 0 in either one turns off the number rewriting in
	 * getCentralNumber and setPhoneNumber.
	 */
	private static int      	centralAreaCode                 = 0;
	private static int      	userAreaCode                    = 0;
	/**
	 * These initial values match the DEFAULT_ constants below, but loadSettings overwrites them in
	 * onCreate.
	 */
	private static int			dialRetries			            = 3;
	private static int			dialTimeout			            = 10;
	private static int			callbackTimeout		            = 30;
	private static int			answerDelay			            = 0;
	private static int			dtmfDelay			            = 1;
	private static int			dtmfDuration				    = 150;
	private static int			dtmfPause				        = 150;
    private static int			dtmfVolume                      = 80;
	
	// configurações do serviço de mensagens
	private static String		phoneNumber			            = "";
	private static int			messagePosition			        = 0;
	private static int			messageTimeout		            = 30;
	private static int			messageSize			            = 0;
	private static String		smsServer				        = "";
	private static int			smsPort					        = 0;
	private static String		smsSourceAddr			        = "";
	private static boolean		smsUseCallback			        = true;
	private static String		smsUser					        = "";
	private static String		smsPassword				        = "";
    
    // Tipo de discagem da central
    public static final int     CALL_VOICE_MODE                 = 0;
    public static final int     CALL_DATA_MODE                  = 1;
    
    /**
     * Data mode applies until loadSettings reads the stored mode; setCallMode accepts any int, not
     * just CALL_VOICE_MODE or CALL_DATA_MODE.
     */
    private static int          callMode                        = CALL_DATA_MODE;
    
    // Parâmetros do servidor de callback
    private static String       callbackServer                  = "";
    private static int          callbackPort                    = 0;
    private static String       callbackSourceAddr              = "";
    private static String       callbackUser                    = "";
    private static String       callbackPassword                = "";
    
    // CSC da operadora atual
    private static int          providerCsc                     = 0;
    
    // código da rede (MCC + MNC) -> CSC da operadora
    private static final HashMap<String, Integer> cscHash = new HashMap<String, Integer>() {
        {
            // Keys must match the string from TelephonyManager.getNetworkOperator exactly; any
            // network code that is not a key here maps to CSC 0 in getProviderCsc, which turns off
            // the area-code rewriting.
            put("72402", 41);
            put("72403", 41);
            put("72404", 41);
            put("72405", 21);
            put("72406", 15);
            put("72407", 12);
            put("72408", 41);
            put("72410", 15);
            put("72411", 15);
            put("72415", 43);
            put("72416", 14);
            put("72423", 15);
            put("72424", 31);
            put("72431", 31);
            put("72432", 12);
            put("72433", 12);
            put("72434", 12);
            put("72437", 37);
            put("72400",  77);
        }
    };
    
    // Nro de dígitos do número local
    private static final int    DEFAULT_LOCAL_NUMBER_SIZE       = 8;
    /**
     * localNumberSize is the minimum length for setPhoneNumber to treat a number as local, and the
     * lower bound for rewriting in getCentralNumber; nldNumberSize is the exclusive upper bound
     * there. Nothing in this class reassigns either one.
     */
    private static int          localNumberSize                 = DEFAULT_LOCAL_NUMBER_SIZE;
    
    // Nro de dígitos do número nacional longa distância
    private static final int    DEFAULT_NLD_NUMBER_SIZE         = 13;
    private static int          nldNumberSize                   = DEFAULT_NLD_NUMBER_SIZE;
	
	// valores padrão para configurações
	private static final int	DEFAULT_DIAL_RETRIES		    = 3;
	private static final int	DEFAULT_DIAL_TIMEOUT		    = 10;
	private static final int	DEFAULT_CALLBACK_TIMEOUT	    = 30;
	private static final int	DEFAULT_ANSWER_DELAY		    = 0;
	private static final int	DEFAULT_DTMF_DELAY			    = 1;
	private static final int	DEFAULT_DTMF_DURATION		    = 150;
	private static final int	DEFAULT_DTMF_PAUSE			    = 150;
    private static final int	DEFAULT_DTMF_VOLUME			    = 80; // Volume padrão do DTMF - 0-100%
	private static final int	DEFAULT_MESSAGE_POSITION	    = 0;
	private static final int	DEFAULT_MESSAGE_TIMEOUT		    = 30;
	private static final int	DEFAULT_MESSAGE_SIZE		    = 0;
	
	// versão da aplicação
	private static String		appVersion					    = "";
	
	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		// loadSettings has to run before the contact check below, which reads centralNumber, and
		// providerCsc is filled before the tab activities are created, so getCentralNumber already
		// has the CSC when they start.
		Log.i("Discador", "onCreate");
		
		// chama método da superclasse
		super.onCreate (savedInstanceState);
		
		// carrega a view principal
		setContentView (R.layout.activity_main);
		
		// recupera a versão do app nos recursos
		appVersion = getString(R.string.version);
		
		// carrega as configurações salvas
		loadSettings ();

		// habilita o monitor de estado do aplicativo
		ComponentName receiver = new ComponentName(this, "com.galnolix.dialer.AppStateMonitor");
		PackageManager pm = getPackageManager();

		// Enabling with DONT_KILL_APP changes the component state without stopping the process;
		// finish sets it back to disabled, so the monitor stays enabled from onCreate until
		// finish.
		pm.setComponentEnabledSetting(receiver,
			PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
			PackageManager.DONT_KILL_APP);			
		
		// adiciona o número de telefone da central à lista de contatos caso não esteja cadastrado
		if ( !centralNumber.equals ("") && (!contactExists (centralNumber)))
		{
			// Three inserts go in one batch: a raw contact with no account, then a name row and a
			// mobile phone row whose RAW_CONTACT_ID is back-referenced to the result of operation
			// 0, so the raw contact must stay first.
			ArrayList <ContentProviderOperation> ops = new ArrayList <ContentProviderOperation> ();
			ops.add (ContentProviderOperation.newInsert (ContactsContract.RawContacts.CONTENT_URI)
					.withValue (ContactsContract.RawContacts.ACCOUNT_TYPE, null).withValue (ContactsContract.RawContacts.ACCOUNT_NAME, null).build ());
			ops.add (ContentProviderOperation.newInsert (Data.CONTENT_URI)
					.withValueBackReference (Data.RAW_CONTACT_ID, 0).withValue (Data.MIMETYPE, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
					.withValue (CommonDataKinds.StructuredName.DISPLAY_NAME, "Discador Inteligente").build ());
			ops.add (ContentProviderOperation.newInsert (Data.CONTENT_URI)
					.withValueBackReference (Data.RAW_CONTACT_ID, 0).withValue (Data.MIMETYPE, CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
					.withValue (CommonDataKinds.Phone.NUMBER, centralNumber).withValue (CommonDataKinds.Phone.TYPE, CommonDataKinds.Phone.TYPE_MOBILE).build ());
			
			try
			{
				// Any exception is swallowed so setup continues; because contactExists is checked
				// on every onCreate, a failed insert is tried again the next time the activity is
				// created.
				getContentResolver ().applyBatch (ContactsContract.AUTHORITY, ops);
			}
			catch (Exception e)
			{
			}
		}
		
		// Recuperar o CSC da operadora atual
        providerCsc = getProviderCsc (); 
        
		// cria as abas da aplicação
		getResources ();
		final TabHost tabHost = getTabHost ();
		
		// seta o listener para quando houver mudaça de aba selecionada
		tabHost.setOnTabChangedListener (new TabHost.OnTabChangeListener(){
			@Override
			public void onTabChanged(String tabId)
			{
				// Resets every tab icon to white, then tints the current tab's icon; the casts
				// only hold because each indicator below is a LinearLayout whose first child is
				// the ImageView.
				Log.i("Discador", "onTabChanged: " + tabId);
				
				// atualizar indicadores das abas
				for (int i = 0; i < getTabWidget ().getChildCount (); i++)
				{
					((ImageView)((LinearLayout) getTabWidget ().getChildAt(i)).getChildAt(0)).setColorFilter(Color.WHITE);
				}
				
				((ImageView)((LinearLayout) getTabWidget ().getChildAt(tabHost.getCurrentTab())).getChildAt(0))
					.setColorFilter(Color.rgb(51, 181, 229));
			}
		});
		
		TabHost.TabSpec dialSpec, messageSpec, contactsSpec, settingsSpec, aboutSpec;
		Intent intent;

		// cria a aba de discagem
		intent = new Intent ().setClass (this, AppDial.class);
		// Each indicator is a vertical LinearLayout holding the icon first and the label second;
		// the tab change listener reads child 0 as the icon, so this order must be kept in every
		// tab.
		dialSpec = tabHost.newTabSpec ("Dial");
		LinearLayout lnLayout = new LinearLayout (this);
		lnLayout.setOrientation(LinearLayout.VERTICAL);
		TextView tv = new TextView (this);
		tv.setText ("Discar");
		tv.setTextSize (8);
		tv.setTextColor (Color.WHITE);
		tv.setGravity (Gravity.CENTER);
		ImageView iv = new ImageView (this);
		iv.setImageResource (R.drawable.dialpad);
		lnLayout.addView (iv);
		lnLayout.addView (tv);
		lnLayout.setPadding(2, 4, 2, 4);
		dialSpec.setIndicator (lnLayout);
		dialSpec.setContent (intent);
		
		// cria a aba de mensagens
		intent = new Intent ().setClass (this, AppMessage.class);
		// Same indicator layout as the dial tab, with the icon added before the label.
		messageSpec = tabHost.newTabSpec ("Message");
		lnLayout = new LinearLayout (this);
		lnLayout.setOrientation(LinearLayout.VERTICAL);
		tv = new TextView (this);
		tv.setText ("Mensagem");
		tv.setTextSize (8);
		tv.setTextColor (Color.WHITE);
		tv.setGravity (Gravity.CENTER);
		iv = new ImageView (this);
		iv.setImageResource (R.drawable.message);
		lnLayout.addView (iv);
		lnLayout.addView (tv);
		lnLayout.setPadding(2, 4, 2, 4);
		messageSpec.setIndicator (lnLayout);
		messageSpec.setContent (intent);
		
		// cria a aba de contatos
		intent = new Intent ().setClass (this, AppContacts.class);
		contactsSpec = tabHost.newTabSpec ("Contacts");
		lnLayout = new LinearLayout (this);
		lnLayout.setOrientation(LinearLayout.VERTICAL);
		tv = new TextView (this);
		tv.setText ("Contatos");
		tv.setTextSize (8);
		tv.setTextColor (Color.WHITE);
		tv.setGravity (Gravity.CENTER);
		iv = new ImageView (this);
		iv.setImageResource (R.drawable.contacts);
		lnLayout.addView (iv);
		lnLayout.addView (tv);
		lnLayout.setPadding(2, 4, 2, 4);
		contactsSpec.setIndicator (lnLayout);
		contactsSpec.setContent (intent);
		
		// cria a aba de configuração
		intent = new Intent ().setClass (this, AppPreferences.class);
		settingsSpec = tabHost.newTabSpec ("Settings");
		lnLayout = new LinearLayout (this);
		lnLayout.setOrientation(LinearLayout.VERTICAL);
		tv = new TextView (this);
		tv.setText ("Configurações");
		tv.setTextSize (8);
		tv.setTextColor (Color.WHITE);
		tv.setGravity (Gravity.CENTER);
		iv = new ImageView (this);
		iv.setImageResource (R.drawable.settings);
		lnLayout.addView (iv);
		lnLayout.addView (tv);
		lnLayout.setPadding(2, 4, 2, 4);
		settingsSpec.setIndicator (lnLayout);
		settingsSpec.setContent (intent);
		
		// cria a aba sobre
		intent = new Intent ().setClass (this, AppAbout.class);
		aboutSpec = tabHost.newTabSpec ("About");
		lnLayout = new LinearLayout (this);
		lnLayout.setOrientation(LinearLayout.VERTICAL);
		tv = new TextView (this);
		tv.setText ("Sobre");
		tv.setTextSize (8);
		tv.setTextColor (Color.WHITE);
		tv.setGravity (Gravity.CENTER);
		iv = new ImageView (this);
		iv.setImageResource (R.drawable.info);
		lnLayout.addView (iv);
		lnLayout.addView (tv);
		lnLayout.setPadding(2, 4, 2, 4);
		aboutSpec.setIndicator (lnLayout);
		aboutSpec.setContent (intent);
		
		// adiciona as abas à activity
		tabHost.addTab (dialSpec);
		// Tabs are added in this order, so index 0 is the dial tab selected after the loop, and
		// getCurrentTab in the listener indexes these indicators.
		tabHost.addTab (messageSpec);
		tabHost.addTab (contactsSpec);
		tabHost.addTab (settingsSpec);
		tabHost.addTab (aboutSpec);
		
		// remove a borda ao redor das abas
		tabHost.setPadding(0, 0, 0, 0);
		tabHost.getTabWidget().setStripEnabled(false);
		
		// força a criação de todas as abas
		for (int i = 0; i < tabHost.getTabWidget().getTabCount (); i++) {
            // Selecting each tab in turn makes TabHost start every tab's activity during onCreate
            // instead of on first use; each selection also fires the tab change listener.
            tabHost.setCurrentTab (i);
        }
		
		// seleciona a aba do teclado de discagem
		tabHost.setCurrentTab (0);
		
		// verifica se a permissão de leitura do estado do telefone foi concedida
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) 
		{
			// solicita a permissão
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.PROCESS_OUTGOING_CALLS,
				Manifest.permission.CALL_PHONE, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}, 0);
		} 
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// getIntent returns the launch intent: its action is cleared below, so that a VIEW number is
		// processed once and not again on every resume.
		String action = getIntent().getAction();
		
		if (action != null)
		{
			if (action.equals("android.intent.action.VIEW"))
			{
				// recupera o número
				String number = getIntent().getDataString();
				// Keeps only what follows the first colon, so tel:5551234 gives 5551234; when
				// there is no colon, indexOf returns -1 and the whole string is kept.
				number = number.substring(number.indexOf(":") + 1);
				
				// The raw number is broadcast on this action, and it is also stored through
				// setPhoneNumber, which may add the user's area code.
				Intent searchNumber = new Intent ("com.galnolix.dialer.dial_number");
				searchNumber.putExtra ("number", number);
				sendBroadcast (searchNumber);
				setPhoneNumber(number);
				getIntent().setAction(null);
			}
		}
	}
	
	@Override
	public boolean onKeyDown (int keyCode, KeyEvent msg)
	{
		Log.i("Discador", "onKeyDown " + keyCode);
		
		// Back shows the exit toast and calls the overridden finish, which also disables
		// AppStateMonitor; returning true stops the default back handling.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			Toast toast = Toast.makeText(this, R.string.exit, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show ();
			
			finish();

			return true;
		}
		
		return super.onKeyDown(keyCode, msg);
	}
	
	/**
	 * Captura eventos de usuário pressionando determinada tecla
	 * 
	 * @param keyCode código da tecla pressionada
	 * @param msg evento do tipo KeyEvent referente ao pressionamento
	 * 
	 * @return true caso o evento foi processado, false caso contrário
	 */
	@Override
	public boolean onKeyUp (int keyCode, KeyEvent msg)
	{
		Log.i("Discador", "onKeyUp " + msg.getKeyCode());
		
		return super.onKeyUp(keyCode, msg);
	}
	
	/**
	 * Looks up the current network's MCC+MNC string in cscHash and returns its CSC, or 0 when the
	 * operator string is null or not a key. For example, a network code of 72406 returns 15.
	 */
	public int getProviderCsc()
    {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        
        Integer result = null;
        String networkOperator = telephony.getNetworkOperator ();
        
        // Short-circuit evaluation means the lookup and its assignment to result run only when
        // networkOperator is not null.
        if (networkOperator == null || (result = cscHash.get (networkOperator)) == null)
        {
            return 0;
        }
        
        return result;
    }
	
	/**
	 * Queries the PhoneLookup filter URI for the number and reports whether at least one row
	 * matched; the finally block closes the cursor on every path, including the early true return.
	 */
	private boolean contactExists (String number)
	{
	    /// number is the phone number
	    Uri lookupUri = Uri.withAppendedPath(
	            ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
	            Uri.encode(number));
	    String[] projection = { ContactsContract.Contacts._ID, ContactsContract.PhoneLookup.NUMBER, ContactsContract.Contacts.DISPLAY_NAME };
	    Cursor cur = getContentResolver().query(lookupUri,projection, null, null, null);
	    try {
	        if (cur.moveToFirst()) {
	            return true;
	        }
	    } finally {
	        if (cur != null)
	            cur.close();
	    }

        return false;
	}
	
    public static void setCallMode(int mode)
    {
        callMode = mode;
    }
    
    public static int getCallMode ()
    {
        return callMode;
    }
	
	public static void setUseSharpEnter(boolean val)
	{
		useSharpEnter = val;
	}
	
	public static boolean getUseSharpEnter ()
	{
		return useSharpEnter;
	}
	
	public static void setNoChargeCall(boolean val)
	{
		noChargeCall = val;
	}
	
	public static boolean getNoChargeCall ()
	{
		return noChargeCall;
	}
    
    public static void setEnableSpeaker(boolean val)
    {
        enableSpeaker = val;
    }
    
    public static boolean getEnableSpeaker ()
    {
        return enableSpeaker;
    }
	
	public static void setCentralNumber (String number)
	{
		centralNumber = number;
	}
	
	/**
	 * Builds the number to dial from centralNumber on every call without changing the stored
	 * value, so repeated calls never stack prefixes. Rewriting only happens when both area codes
	 * are set, they differ, the operator CSC is known (nonzero) and the number is not empty.
	 */
	public static String getCentralNumber ()
	{
		// Example with central area code 11, user area code 21, CSC 15 and a stored 33334444: the
		// else branch below gives 0 + 15 + 11 + 33334444 = 0151133334444.
		String finalNumber = centralNumber;
		
		// se as áreas da central e do usuário forem diferentes
		if ((centralAreaCode != 0) && (userAreaCode != 0) && (centralAreaCode != userAreaCode)
		        && providerCsc != 0 && !finalNumber.equals(""))
		{
		    // converter nro telefone CSC da operadora
		    if (finalNumber.charAt(0) == '0')
		    {
		        // A number that starts with 0 gets its leading 0 replaced by 0 plus the CSC only
		        // when its length is in [localNumberSize, nldNumberSize). With the defaults 8 and
		        // 13 and CSC 15, 01133334444 (11 digits) becomes 0151133334444, while a 13-digit
		        // number is kept as is.
		        if (finalNumber.length() >= localNumberSize && finalNumber.length() < nldNumberSize)
		        {
		            finalNumber = "0" + providerCsc + finalNumber.substring(1);
		        }
		    }
		    else
		    {
		        // Numero sem código de área - Inserir código área da central
		        finalNumber = "0" + providerCsc + String.valueOf(centralAreaCode) + finalNumber;
		    }
		}
		
		// The no-charge prefix is applied after any area rewriting, so the rewritten length is
		// what gets checked: an unchanged 8-digit 33334444 becomes 909033334444, while
		// 0151133334444 only gets a leading 9.
		if (noChargeCall)
		{
		    // Se a central tiver um número local, usar o prefixo 9090
		    if (finalNumber.length() == localNumberSize)
		    {
	            finalNumber = "9090" + finalNumber;
		    }
		    else
		    {
                finalNumber = "9" + finalNumber;
		    }
		}
		
		return finalNumber;
	}
	
	public static void setCentralAreaCode (int number)
	{
		centralAreaCode = number;
	}
	
	public static int getCentralAreaCode ()
	{
		return centralAreaCode;
	}
	
	public static void setUserAreaCode (int number)
	{
		userAreaCode = number;
	}
	
	public static int getUserAreaCode ()
	{
		return userAreaCode;
	}
	
	public static void setDialRetries (int retries)
	{
		dialRetries = retries;
	}
	
	public static int getDialRetries ()
	{
		return dialRetries;
	}
	
	public static void setDialTimeout (int timeout)
	{
		// Zero or a negative value falls back to DEFAULT_DIAL_TIMEOUT, so the stored timeout is
		// always positive.
		if(timeout <= 0)
			timeout = DEFAULT_DIAL_TIMEOUT;
		
		dialTimeout = timeout;
	}
	
	public static int getDialTimeout ()
	{
		return dialTimeout;
	}
	
	public static void setCallbackTimeout (int timeout)
	{
		// Zero or a negative value falls back to DEFAULT_CALLBACK_TIMEOUT.
		if (timeout <= 0)
		{
			timeout = DEFAULT_CALLBACK_TIMEOUT;
		}
		callbackTimeout = timeout;
	}
	
	public static int getCallbackTimeout ()
	{
		return callbackTimeout;
	}
	
	public static void setAnswerDelay(int delay)
	{
		answerDelay = delay;
	}
	
	public static int getAnswerDelay()
	{
		return answerDelay;
	}
	
	public static void setDtmfDelay (int delay)
	{
		dtmfDelay = delay;
	}
	
	public static int getDtmfDelay ()
	{
		return dtmfDelay;
	}
	
	public static void setDtmfDuration (int duration)
	{
		// Zero or a negative duration falls back to DEFAULT_DTMF_DURATION.
		if (duration <= 0)
		{
			duration = DEFAULT_DTMF_DURATION;
		}
		dtmfDuration = duration;
	}
	
	public static int getDtmfDuration ()
	{
		return dtmfDuration;
	}
	
	public static void setDtmfPause (int pause)
	{
		// Zero or a negative pause falls back to DEFAULT_DTMF_PAUSE.
		if (pause <= 0)
		{
			pause = DEFAULT_DTMF_PAUSE;
		}
		
		dtmfPause = pause;
	}
	
	public static int getDtmfPause ()
	{
		return dtmfPause;
	}
    
    public static void setDtmfVolume (int volume)
    {
        // Clamps to the 0-100 range from the top: 150 becomes 100. Zero or below becomes the
        // default 80, not 0, so this setter never stores silence.
        if (volume >= 100) 
        {
            volume = 100;
        }
        else if (volume <= 0)
        {
            volume = DEFAULT_DTMF_VOLUME;
        }
        
        dtmfVolume = volume;
	}
	
	public static int getDtmfVolume ()
	{
		return dtmfVolume;
	}
	
	public static void setMessagePosition (int position)
	{
		messagePosition = position;
	}
	
	public static int getMessagePosition ()
	{
		return messagePosition;
	}
	
	public static void setMessageTimeout (int timeout)
	{
		// Only exactly 0 maps to DEFAULT_MESSAGE_TIMEOUT; a negative timeout is stored as given.
		if (timeout == 0)
		{
			timeout = DEFAULT_MESSAGE_TIMEOUT;
		}
		
		messageTimeout = timeout;
	}
	
	public static int getMessageTimeout ()
	{
		return messageTimeout;
	}
	
	public static void setMessageSize (int size)
	{
		messageSize = size;
	}
	
	public static int getMessageSize ()
	{
		return messageSize;
	}
	
	public static void setCallbackServer (String server)
	{
		callbackServer = server;
	}
	
	public static String getCallbackServer ()
	{
		return callbackServer;
	}
	
	public static void setCallbackPort (int port)
	{
		callbackPort = port;
	}
	
	public static int getCallbackPort ()
	{
		return callbackPort;
	}
	
	public static void setCallbackSourceAddr (String addr)
	{
		callbackSourceAddr = addr;
	}
	
	public static String getCallbackSourceAddr ()
	{
		return callbackSourceAddr;
	}
	
	public static void setCallbackUser (String user)
	{
		callbackUser = user;
	}
	
	public static String getCallbackUser ()
	{
		return callbackUser;
	}
	
	public static void setCallbackPassword (String password)
	{
		callbackPassword = password;
	}

	public static String getCallbackPassword ()
	{
		return callbackPassword;
	}
	
	public static void setSmsUseCallback (boolean usecb)
	{
		smsUseCallback = usecb;
	}
	
	public static boolean getSmsUseCallback ()
	{
		return smsUseCallback;
	}
	
	public static void setSmsServer (String server)
	{
		smsServer = server;
	}
	
	public static String getSmsServer ()
	{
		return smsServer;
	}
	
	public static void setSmsPort (int port)
	{
		smsPort = port;
	}
	
	public static int getSmsPort ()
	{
		return smsPort;
	}
	
	public static void setSmsSourceAddr (String addr)
	{
		smsSourceAddr = addr;
	}
	
	public static String getSmsSourceAddr ()
	{
		return smsSourceAddr;
	}

	public static void setSmsUser (String user)
	{
		smsUser = user;
	}
	
	public static String getSmsUser ()
	{
		return smsUser;
	}
	
	public static void setSmsPassword (String password)
	{
		smsPassword = password;
	}
	
	public static String getSmsPassword ()
	{
		return smsPassword;
	}
	
	public static void setPhoneNumber (String number)
	{
	    // Rewriting runs only when both area codes are set; otherwise the number is stored
	    // unchanged. When they are set, the number must not be empty, because charAt(0) is read.
	    if ((centralAreaCode != 0) && (userAreaCode != 0))
        {
	        // A number starting with + loses its first three characters and gains a leading 0, so
	        // +1234567890 becomes 034567890. A number of at least localNumberSize digits without a
	        // leading 0 gets 0 plus the user's area code, so 33334444 with area code 21 becomes
	        // 02133334444; shorter numbers and ones already starting with 0 are kept.
	        if (number.charAt(0) == '+')
	        {
	            // Número internacional - Remover 3 primeiros caracteres
	            number = "0" + number.substring(3);
	        }
	        else if ((number.charAt(0) != '0') && (number.length() >= localNumberSize))
	        {
                // Número local - Inserir código área do usuário
	            number = "0" + String.valueOf(userAreaCode) + number;
	        }
        }
	    
		phoneNumber = number;
	}
	
	public static String getPhoneNumber ()
	{
		return phoneNumber;
	}
	
	@Override
	public void finish ()
	{
		// Overriding finish means every finish call, including the back key path in onKeyDown,
		// undoes the component enable done in onCreate.
		Log.i("Discador", "Finish");
		// desabilita o monitor de estado do aplicativo
		ComponentName receiver = new ComponentName(this, "com.galnolix.dialer.AppStateMonitor");
		PackageManager pm = getPackageManager();

		pm.setComponentEnabledSetting(receiver,
			PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
			PackageManager.DONT_KILL_APP);			
		
		super.finish();
	}
	
	/**
	 * Copies each stored preference straight into the static fields, bypassing the setters'
	 * defaults and clamping, so values arrive exactly as AppPreferences returns them. The area
	 * codes and centralNumber loaded here are what getCentralNumber and setPhoneNumber read.
	 */
	private void loadSettings ()
	{
		// opções principais
		useSharpEnter = AppPreferences.getUseSharpEnter (this);
		noChargeCall = AppPreferences.getNoChargeCall (this);
		enableSpeaker = AppPreferences.getEnableSpeaker(this);
		
		// configurações do serviço de discagem
		centralNumber = AppPreferences.getCentralNumber (this);
		centralAreaCode = AppPreferences.getCentralAreaCode (this);
		userAreaCode = AppPreferences.getUserAreaCode (this);
		dialRetries = AppPreferences.getDialRetries (this);
		dialTimeout = AppPreferences.getDialTimeout (this);
		callbackTimeout = AppPreferences.getCallbackTimeout (this);
		answerDelay = AppPreferences.getAnswerDelay(this);
		dtmfDelay = AppPreferences.getDtmfDelay (this);
		dtmfDuration = AppPreferences.getDtmfDuration (this);
		dtmfPause = AppPreferences.getDtmfPause (this);
        dtmfVolume = AppPreferences.getDtmfVolume (this);
		
		// configurações do serviço de mensagens
		messagePosition = AppPreferences.getMessagePosition (this);
		messageTimeout = AppPreferences.getMessageTimeout (this);
		messageSize = AppPreferences.getMessageSize (this);
		smsUseCallback = AppPreferences.getSmsUseCallback (this);
		smsServer = AppPreferences.getSmsServer (this);
		smsPort = AppPreferences.getSmsPort (this);
		smsSourceAddr = AppPreferences.getSmsSourceAddr (this);
		smsUser = AppPreferences.getSmsUser (this);
		smsPassword = AppPreferences.getSmsPassword (this);
        
        // tipo de discagem para central
        callMode = AppPreferences.getCallMode (this);
        
        // configurações do servidor de callback
        callbackServer = AppPreferences.getCallbackServer (this);
        callbackPort = AppPreferences.getCallbackPort (this);
        callbackSourceAddr = AppPreferences.getCallbackSourceAddr (this);
        callbackUser = AppPreferences.getCallbackUser (this);
        callbackPassword = AppPreferences.getCallbackPassword (this);
	}
	
	/**
	 * Returns the version string read from resources in onCreate; it stays the empty string until
	 * onCreate has run.
	 */
	public static String getVersion ()
	{
		return appVersion;
	}

	/**
	 * No items are added to the menu; returning true is the only work done.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return true;
	}
}
