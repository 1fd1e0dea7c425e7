package com.renlerex.net.receiver;

/**
 * Listener of the text messages that a {@link MessageReceiver} receives.
 */
public interface MessageListener {

	/**
	 * Called once for every message received.
	 *
	 * @param message - Message received, trimmed and not empty
	 */
	void messageReceived(String message);
}
