package com.renlerex.net.receiver;

/**
 * Receives text messages from outside the program and hands each on to its listeners. Run it in
 * a thread of its own; it receives until {@link #close()} is called.
 */
public interface MessageReceiver extends Runnable {

	/**
	 * Stops receiving and releases the connection.
	 */
	void close();

	/**
	 * Adds a message to the ones handed on to the listeners.
	 *
	 * @param msg - Message received
	 */
	void addMessage(String msg);

	/**
	 * @param listener - Message listener
	 * @return True if the listener was added.
	 */
	boolean addMessageListener(MessageListener listener);

	/**
	 * @param listener - Message listener
	 * @return True if the listener was removed.
	 */
	boolean removeMessageListener(MessageListener listener);
}
