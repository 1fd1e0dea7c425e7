package com.renlerex.saf.plugins.batchplugin.tasks;

import com.renlerex.saf.plugins.batchplugin.BatchRun;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Batch task that runs another target of the same batch run.
 */
@ExtensionInterface
public class BatchCallTask extends BatchTask
{
    private final BatchRun batchRun;

    private final String target;

    public BatchCallTask( BatchRun batchRun, String target )
    {
        this.batchRun = batchRun;
        this.target = target;
    }

    @Override
    public void run()
    {
        batchRun.runTarget( target );
    }
}
