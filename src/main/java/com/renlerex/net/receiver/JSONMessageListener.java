package com.renlerex.net.receiver;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Only a top-level JSON object reaches JSONMessageReceived; arrays, strings and numbers are
 * dropped silently.
 */
public abstract class JSONMessageListener implements MessageListener {
	private final JSONParser parser;
	
	public JSONMessageListener() {
		this.parser = new JSONParser();
	}
	
	/**
	 * Receives the message and parses it as JSON.
	 * If the result is a JSONObject, will call JSONMessageReceived.
	 * If parsing failed will print message on the system err.
	 */
	@Override
	public void messageReceived(String message) {
		try {
			Object obj = this.parser.parse(message);
			if (obj instanceof JSONObject) {
				JSONMessageReceived((JSONObject) obj);
			}
		} catch (ParseException pe) {
			// Unparseable input is echoed raw to stderr and otherwise dropped.
			System.err.println(message);
		}
	}
	
	public abstract void JSONMessageReceived(JSONObject message);
	
}
