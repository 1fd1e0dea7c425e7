package com.renlerex.saf.plugins.batchplugin;

import com.renlerex.saf.plugins.batchplugin.tasks.BatchTask;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A named target of a batch run: its tasks run one after another in the order of the file.
 */
@ExtensionInterface
public class BatchTarget implements Runnable
{
	private static final Logger logger = LoggerFactory.getLogger(BatchTarget.class);

	private final String name;

	private final List<BatchTask> tasks = new ArrayList<BatchTask>();

	public BatchTarget(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * Appends a task to this target.
	 */
	public void addTask(BatchTask task)
	{
		tasks.add(task);
	}

	@Override
	public void run()
	{
		logger.info("Running Autorun target {} with {} tasks.", name, tasks.size());
		for (BatchTask task : tasks)
		{
			task.run();
		}
	}
}
