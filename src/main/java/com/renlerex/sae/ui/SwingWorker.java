package com.renlerex.sae.ui;

import com.renlerex.util.extensions.ExtensionInterface;

import javax.swing.SwingUtilities;

/**
 * Runs a piece of work in a thread of its own: {@link #construct()} in the worker thread, then
 * {@link #finished()} in the event dispatch thread. The worker is started with {@link #start()}.
 */
@ExtensionInterface
public abstract class SwingWorker
{
    private final String name;

    private Object value = null;

    private volatile Thread thread = null;

    public SwingWorker()
    {
        this("SwingWorker");
    }

    /**
     * @param name the name of the worker thread
     */
    public SwingWorker(String name)
    {
        this.name = name;
    }

    /**
     * The work done in the worker thread.
     *
     * @return the value that {@link #get()} returns
     */
    public abstract Object construct();

    /**
     * Called in the event dispatch thread once {@link #construct()} has returned. Does nothing by
     * default.
     */
    public void finished()
    {
    }

    /**
     * The value that construct returned, or null while it runs.
     */
    protected synchronized Object getValue()
    {
        return value;
    }

    private synchronized void setValue(Object x)
    {
        value = x;
    }

    /**
     * The worker thread, or null when the worker has not been started or has finished.
     */
    public Thread getWorkerThread()
    {
        return thread;
    }

    /**
     * Interrupts the worker thread.
     */
    public void interrupt()
    {
        Thread t = thread;
        if (t != null)
        {
            t.interrupt();
        }
    }

    /**
     * Waits for the worker to finish and returns the value that construct returned.
     *
     * @return the value, or null when the waiting thread was interrupted
     */
    public Object get()
    {
        while (true)
        {
            Thread t = thread;
            if (t == null)
            {
                return getValue();
            }
            try
            {
                t.join();
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                return null;
            }
        }
    }

    /**
     * Starts the worker thread.
     */
    public void start()
    {
        Thread t = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    setValue(construct());
                }
                finally
                {
                    thread = null;
                }
                SwingUtilities.invokeLater(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        finished();
                    }
                });
            }
        }, name);
        thread = t;
        t.start();
    }
}
