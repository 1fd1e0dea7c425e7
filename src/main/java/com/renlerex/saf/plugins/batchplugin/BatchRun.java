package com.renlerex.saf.plugins.batchplugin;

import com.renlerex.util.extensions.ExtensionInterface;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * this class describes a batch run
 * 
 * 
 */
@ExtensionInterface
public class BatchRun implements Runnable
{
	private static final Logger logger = LoggerFactory.getLogger(BatchRun.class);

	/**
	 * Targets keyed by name; adding another with the same name replaces the earlier one.
	 */
	final private HashMap targets = new HashMap();
	final private String name;

	public BatchRun(String startTarget)
	{
		name = startTarget;
	}

	@Override
	public void run()
	{
		logger.debug("Batchrun started.");

		// starting at defined start target
		runTarget(name);
	}

	/**
	 * adds a target
	 * 
	 * @param target
	 *            the target
	 */
	public void addTarget(BatchTarget target)
	{
		// Targets without a name are silently ignored.
		if (target != null && target.getName() != null)
		{
			targets.put(target.getName(), target);
		}
	}

	/**
	 * Runs the BatchTarget with the given name.
	 * 
	 * @param targetName
	 *            the name of the batchtarget to be executed
	 */
	public void runTarget(String targetName)
	{
		BatchTarget target = (BatchTarget) targets.get(targetName);
		if (target != null)
		{
			target.run();
		}
		else
		{
			// An unknown target is only logged, so the run ends without an exception.
			logger.error("AutoRun failed: target \" {} \" does not exist!", targetName);
		}
	}

}
