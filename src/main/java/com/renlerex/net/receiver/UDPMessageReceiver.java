package com.renlerex.net.receiver;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Vector;

/**
 * UDP receiver of messages.
 *
 */
public class UDPMessageReceiver implements MessageReceiver {
	private final int port;
	private final Vector<MessageListener> listeners = new Vector<MessageListener>();
	private final LinkedList<String> queue = new LinkedList<String>();
	private boolean listen = false;
	private DatagramSocket serverSocket = null;
	
	/**
	 * Creates a message receiver for a specific port.
	 * @param port - Port to listen on once started
	 */
	public UDPMessageReceiver(final int port) {
		this.port = port;
	}
	
  /**
   * Handles the receiving of messages and dispatching them to
   * message listeners. Runs until close() is called or an
   * exception occurs.
   */
	@Override
	public void run() {
		this.listen = true;
		byte[] receiveData = new byte[16384];
		
		try {
			// Start the queue worker
			final QueueWorker worker = new QueueWorker();
			worker.start();
			
			// Start socket listen for packets
			serverSocket = new DatagramSocket(this.port);
			while(this.listen) {
				// Zeroing matters because the whole buffer is decoded below, so a 5-byte datagram
				// yields 5 characters plus 16379 NUL characters, which trim() in addMessage
				// strips.
				Arrays.fill(receiveData, 0, receiveData.length, (byte) 0);
				DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
				// Blocks until a datagram arrives; close() closing the socket makes this throw,
				// which ends the loop.
				serverSocket.receive(receivePacket);
				this.addMessage(new String(receivePacket.getData()));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try	{
			if (serverSocket != null) {
				serverSocket.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		this.listen = false;
		// Wakes the worker so it sees listen is false and exits.
		synchronized (this.queue) {
			this.queue.notify();
		}
	}

	@Override
	public void close() {
		this.listen = false;
	  synchronized (this.queue) {
	    this.queue.notify();
	  }
		if (this.serverSocket != null) {
			this.serverSocket.close();
		}
	}
	
  /**
   * Adds a message in the queue of messages which will be
   * sent to the listeners.
   *
   * @param msg - Message received
   */
	@Override
	public void addMessage(String msg) {
		if (msg != null) {
			msg = msg.trim();
			// Messages that are empty or whitespace-only after trimming are discarded.
			if (msg.length() > 0) {
	      synchronized (this.queue) {
	        this.queue.addLast(msg);
	        this.queue.notify();
	      }
			}
		}
	}

  /**
   * Adds a message listener.
   *
   * @param listener - Message listener
   * @return True if the listener was successfully added.
   */
	@Override
	public boolean addMessageListener(final MessageListener listener) {
		// A listener already registered is not added twice; false is returned instead.
		if (!this.listeners.contains(listener)) {
			return this.listeners.add(listener);
		}
		return false;
	}

  /**
   * Removes a message listener.
   *
   * @param listener - Message listener
   * @return True if the listener was successfully removed.
   */
	@Override
	public boolean removeMessageListener(final MessageListener listener) {
		return this.listeners.remove(listener);
	}
	
	/**
	 * A worker thread which distributes received messages to message
	 * listeners.
	 *
	 */
	private final class QueueWorker extends Thread {
		private QueueWorker() {
			super("MessageReceiver.QueueWorker");
		}
		
		@Override
		public void run() {
		  String msg = null;
			
			while (UDPMessageReceiver.this.listen) {
        synchronized (UDPMessageReceiver.this.queue) {
          while (UDPMessageReceiver.this.listen && UDPMessageReceiver.this.queue.isEmpty()) {
            try {
              UDPMessageReceiver.this.queue.wait();
            } catch (InterruptedException e) { }
          }
          // The queue is empty here only once listen was cleared; otherwise one queued message is
          // still delivered even after close().
          if (UDPMessageReceiver.this.queue.isEmpty()) {
            break;
          }
          msg = UDPMessageReceiver.this.queue.removeFirst();
          // Listeners run in reverse order of addition while the queue lock is held, so addMessage
          // blocks until they all return.
          for (int i = UDPMessageReceiver.this.listeners.size() - 1; i >= 0; i--) {
            UDPMessageReceiver.this.listeners.get(i).messageReceived(msg);
          }
        }
			}
		}
		
	}

}
