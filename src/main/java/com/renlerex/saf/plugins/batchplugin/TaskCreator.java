package com.renlerex.saf.plugins.batchplugin;

import com.renlerex.resource.Resource;
import com.renlerex.resource.ResourceFile;
import com.renlerex.saf.core.ui.ResourceType;
import com.renlerex.saf.plugins.batchplugin.tasks.BatchTask;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.File;

import org.jdom.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * abstract class for TaskCreators which create certain tasks defined by batch
 * targets
 * 
 * 
 */
@ExtensionInterface
public abstract class TaskCreator
{
	/**
	 * The key under which BatchPlugin registers this creator.
	 */
	private final String name;
	private static final Logger logger = LoggerFactory.getLogger(TaskCreator.class);

	/**
	 * creates a new TaskCreator with name
	 * 
	 * @param creationTask
	 *            the name of the TaskCreator
	 */
	public TaskCreator(String creationTask)
	{
		name = creationTask;
	}

	/**
	 * 
	 * @return the name of this TaskCreator
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * creates the appropiate task for a batch run
	 * 
	 * @param run
	 *            the batch run
	 * @param taskElement
	 *            the element to create a task for
	 * @return the created task
	 */
	public abstract BatchTask createTask(BatchRun run, Element taskElement);

	protected Resource getResource(ResourceType resourceType, Element taskElement)
	{
		return getResource("file", "provider", "resource", resourceType, taskElement);
	}

	/**
	 * A non-empty file attribute takes precedence; otherwise the provider and resource attributes
	 * must both be non-empty.
	 */
	protected Resource getResource(String fileAttr, String providerAttr, String resourceAttr,
	        ResourceType resourceType, Element taskElement)
	{
		String resourceUrl = taskElement.getAttributeValue(fileAttr);
		String provider = taskElement.getAttributeValue(providerAttr);
		String resource = taskElement.getAttributeValue(resourceAttr);

		// The enum constant's name, e.g. "Ruleset", is the resource type string.
		String type = resourceType.name();

		if (resourceUrl != null && resourceUrl.length() > 0)
		{
			File inputFile = new File(resourceUrl);
			return new ResourceFile(inputFile, type);
		}
		else if ((provider != null) && (provider.length() > 0) && (resource != null)
		        && (resource.length() > 0))
		{
			// the resource name is the part after the last '/'
			int n = resource.lastIndexOf('/');
			// "rules/walls/Basic.cset" gives the name "Basic.cset"; without '/' the whole value is
			// used, and a trailing '/' gives an empty name.
			String name = n != -1 ? resource.substring(n + 1) : resource;
			return new Resource(name, resource, type, null, provider);
		}
		else
		{
			// Logs this creator's name, not the resource, and returns null so callers must handle
			// a missing resource.
			logger.error("Could not create resource for {}.", name);
			return null;
		}

	}
}
