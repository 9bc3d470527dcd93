package com.galnolix.dialer.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the operator's SMS / callback gateway, on this machine: it takes
 * GET /?sourceaddr=..&destaddr=..[&message=..] as the app sends it (each value percent-encoded,
 * decoded here as a web server decodes a query), answers 401 when it was
 * started with a user and password and the request's Basic credentials differ, 400 when
 * sourceaddr or destaddr is missing, else records the message (or, without one, the callback
 * request), prints it and answers 200.
 *
 * java -cp target/classes com.galnolix.dialer.stubs.SmsGateway PORT [USER PASSWORD]
 */
public class SmsGateway implements HttpHandler
{
	public final List<String> received = Collections.synchronizedList (new ArrayList<String> ());
	public final HttpServer server;
	private final String authorization;

	public SmsGateway (int port, String user, String password) throws IOException
	{
		authorization = (user == null) ? null : "Basic " + Base64.getEncoder ()
			.encodeToString ((user + ":" + password).getBytes (StandardCharsets.UTF_8));
		server = HttpServer.create (new InetSocketAddress ("127.0.0.1", port), 0);
		server.createContext ("/", this);
		server.start ();
	}

	@Override
	public void handle (HttpExchange exchange) throws IOException
	{
		Map<String, String> query = new HashMap<String, String> ();
		String raw = exchange.getRequestURI ().getRawQuery ();
		for (String pair : (raw == null) ? new String[0] : raw.split ("&"))
		{
			String[] kv = pair.split ("=", 2);
			query.put (kv[0], (kv.length > 1) ? URLDecoder.decode (kv[1], StandardCharsets.UTF_8) : "");
		}
		String source = query.get ("sourceaddr"), dest = query.get ("destaddr"), message = query.get ("message");
		int status = 200;
		if ((authorization != null) && !authorization.equals (exchange.getRequestHeaders ().getFirst ("Authorization")))
			status = 401;
		else if ((source == null) || source.isEmpty () || (dest == null) || dest.isEmpty ())
			status = 400;
		else
		{
			String record = (message == null) ? "callback " + source + " -> " + dest : "sms " + source + " -> " + dest + ": " + message;
			received.add (record);
			System.out.println (record);
		}
		exchange.sendResponseHeaders (status, -1);
		exchange.close ();
	}

	public static void main (String[] args) throws IOException
	{
		SmsGateway gateway = new SmsGateway (Integer.parseInt (args[0]), (args.length > 2) ? args[1] : null, (args.length > 2) ? args[2] : null);
		System.out.println ("gateway on 127.0.0.1:" + gateway.server.getAddress ().getPort ());
	}
}
