package com.renlerex.saf.plugins.checkingplugin;

import com.renlerex.util.extensions.ExtensionInterface;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs the checking tasks one after another on a single background thread, so that only one
 * check runs at a time and the event queue stays free.
 */
@ExtensionInterface
public final class CheckingExecutor
{
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Checking");
        thread.setDaemon(true);
        return thread;
    });

    private CheckingExecutor()
    {
    }

    /**
     * Queues a checking task.
     *
     * @param task the task
     * @return the future of the task, which can cancel it
     */
    public static <T> Future<T> submit(Callable<T> task)
    {
        return executor.submit(task);
    }
}
