/*
 * Keeps a registry that maps batch task keywords to TaskCreator objects, each of which reads the
 * attributes and children of a JDOM task element and builds the matching BatchTask, or returns
 * null when required input is missing or invalid. The private constructor of the single instance
 * registers all creators, and callers then look them up by keyword through getTaskCreator. Several
 * creators resolve files through TaskCreator.getResource, and the report creators share the same
 * header parsing and ReportingSettings setup. Two static helpers sit beside the registry: one
 * finds the loaded submodel whose IFC file URL matches a path or URI, and one probes a URL with an
 * HTTP HEAD request.
 */
package com.renlerex.saf.plugins.batchplugin;

import com.renlerex.resource.Resource;
import com.renlerex.sae.redox.ExternalFile;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.saf.core.DefaultPlugIn;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.core.ui.ResourceType;
import com.renlerex.saf.plugins.batchplugin.actions.BatchAction;
import com.renlerex.saf.plugins.batchplugin.tasks.AutoCommentIssuesTask;
import com.renlerex.saf.plugins.batchplugin.tasks.BCFReportTask;
import com.renlerex.saf.plugins.batchplugin.tasks.BatchCallTask;
import com.renlerex.saf.plugins.batchplugin.tasks.BatchTask;
import com.renlerex.saf.plugins.batchplugin.tasks.CheckTask;
import com.renlerex.saf.plugins.batchplugin.tasks.CloseModelTask;
import com.renlerex.saf.plugins.batchplugin.tasks.CoordinationReportTask;
import com.renlerex.saf.plugins.batchplugin.tasks.CreatePresentationFromRulesetTask;
import com.renlerex.saf.plugins.batchplugin.tasks.ExcludeSubPartsInRule01Task;
import com.renlerex.saf.plugins.batchplugin.tasks.ExitTask;
import com.renlerex.saf.plugins.batchplugin.tasks.GeneralReportTask;
import com.renlerex.saf.plugins.batchplugin.tasks.OpenClassificationTask;
import com.renlerex.saf.plugins.batchplugin.tasks.OpenModelTask;
import com.renlerex.saf.plugins.batchplugin.tasks.OpenRuleSetTask;
import com.renlerex.saf.plugins.batchplugin.tasks.ReportStatusTask;
import com.renlerex.saf.plugins.batchplugin.tasks.SaveModelTask;
import com.renlerex.saf.plugins.batchplugin.tasks.UpdateModelTask;
import com.renlerex.saf.plugins.batchplugin.tasks.UpdatePresentationTask;
import com.renlerex.saf.plugins.batchplugin.tasks.WriteReportTask;
import com.renlerex.saf.plugins.checkingplugin.HeaderElement;
import com.renlerex.saf.plugins.checkingplugin.ReportingSettings;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.unitsettingplugin.LengthFormat;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.vecmath.Vector3d;

import org.jdom.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Batch plugin for running automatic batch tasks.
 * 
 */
@ExtensionInterface
public final class BatchPlugin extends DefaultPlugIn
{
	/**
	 * Created on the first getInstance call. Because the constructor is private, that instance is
	 * the only holder of the registered task creators.
	 */
	private static BatchPlugin instance = null;
	/**
	 * Field initializers run in textual order, so when BatchAction receives this, taskCreators is
	 * still null and none of the constructor's registrations have run yet.
	 */
	private BatchAction batchAction = new BatchAction(this);
	private static final Logger logger = LoggerFactory.getLogger(BatchPlugin.class);

	public static BatchPlugin getInstance()
	{
		if (instance == null)
		{
			instance = new BatchPlugin();
		}
		return instance;
	}

	/**
	 * Keyed by each creator's getName(), with exact, case-sensitive matching, so
	 * "ExcludeSubPartsInRule01" must be looked up in that mixed case. Adding a creator under an
	 * existing name replaces the earlier one.
	 */
	private final HashMap<String, TaskCreator> taskCreators = new HashMap<String, TaskCreator>();

	private static final class UpdatePresentationTaskCreator extends TaskCreator
	{
		public UpdatePresentationTaskCreator()
		{
			super("updatepresentation");
		}

		@Override
		public BatchTask createTask(BatchRun run, Element taskElement)
		{
			return new UpdatePresentationTask();
		}
	}

	private static final class OpenClassificationTaskCreator extends TaskCreator
	{
		public OpenClassificationTaskCreator()
		{
			super("openclassification");
		}

		@Override
		public BatchTask createTask(BatchRun run, Element taskElement)
		{
			OpenClassificationTask task = null;
			// Reads the file, provider and resource attributes. The result is null unless a file
			// path or a provider/resource pair is given.
			Resource resource = getResource(ResourceType.Classification, taskElement);

			try
			{
				// A missing resource is only logged, and null is returned so the caller gets no
				// task.
				if (resource != null && resource.exists())
				{
					task = new OpenClassificationTask(resource);
				}
				else
				{
					String resName = resource == null ? "null resource" : resource.getName();
					logger.error("Could not create Autorun task {} for {}", getName(), resName);
				}
			}
			catch (Exception e)
			{
				// Failures thrown while checking or wrapping the resource are logged with the same
				// message, and task stays null.
				String resName = resource == null ? "null resource" : resource.getName();
				logger.error("Could not create Autorun task {} for {}", getName(), resName);
			}

			return task;
		}
	}

	private static final class SetStatusReporterTaskCreator extends TaskCreator
	{
		public SetStatusReporterTaskCreator()
		{
			super("setstatusreporter");
		}

		@Override
		public BatchTask createTask(BatchRun run, Element taskElement)
		{
			PreparedStatement statement = null;
			// The statement and url attributes have no defaults. The driver attribute falls back
			// to the JDBC-ODBC bridge class name.
			String stSql = taskElement.getAttributeValue("statement");
			String driver = taskElement.getAttributeValue("driver", "sun.jdbc.odbc.JdbcOdbcDriver");
			try
			{
				// Loading the class lets DriverManager find the driver by URL. Any failure to load
				// or instantiate it ends in one of the catch blocks below, which return null.
				Class<?> clazz = Class.forName(driver);
				clazz.newInstance();
				Connection con = DriverManager.getConnection(taskElement.getAttributeValue("url"));
				try
				{
					// If preparing fails, the connection is closed before the SQLException is
					// rethrown to the handler below. On success the connection stays open, and the
					// returned task uses it through the statement.
					statement = con.prepareStatement(stSql);
				}
				catch (SQLException e)
				{
					try
					{
						con.close();
					}
					catch (SQLException closeException)
					{
						logger.error("Could not close connection for Autorun task {}", getName(), closeException);
					}
					throw e;
				}
				return new ReportStatusTask(statement);
			}
			catch (ClassNotFoundException e)
			{
				logger.error("Could not create Autorun task {}", getName(), e);
			}
			catch (SQLException e)
			{
				logger.error("Could not create Autorun task {}", getName(), e);
			}
			catch (InstantiationException e)
			{
				logger.error("Could not create Autorun task {}", getName(), e);
			}
			catch (IllegalAccessException e)
			{
				logger.error("Could not create Autorun task {}", getName(), e);
			}
			// Reached only after a logged failure, so the caller receives no task.
			return null;
		}
	}

	private static final class CreatePresentationTaskCreator extends TaskCreator
	{
		public CreatePresentationTaskCreator()
		{
			super("createpresentation");
		}

		@Override
		public BatchTask createTask(BatchRun batchRun, Element task)
		{
			return new CreatePresentationFromRulesetTask();
		}
	}

	private static final class AutoCommentTaskCreator extends TaskCreator
	{
		public AutoCommentTaskCreator()
		{
			super("autocomment");
		}

		@Override
		public BatchTask createTask(BatchRun run, Element taskElement)
		{
			// Maximum number of snapshots per category.
			final String thresholdString = taskElement.getAttributeValue("maxsnapshotsincategory", "3");

			// True only for the value "true" in any letter case; a missing or different value
			// gives false.
			final boolean zoomToSnapshot = "true".equalsIgnoreCase(taskElement.getAttributeValue("zoom"));

			// Default value of 3, if parsing fails.
			int threshold = 3;
			try
			{
				// The attribute defaults to "3" when absent. For example, "5" gives 5, while
				// "five" is logged and threshold keeps 3.
				threshold = Integer.parseInt(thresholdString);
			}
			catch (NumberFormatException e)
			{
				logger.error("Could not create Autorun task {} . Problem parsing autocomment maxsnapshotsincategory value {}",
				        getName(),
				        thresholdString);
			}

			return new AutoCommentIssuesTask(threshold, zoomToSnapshot);
		}
	}

	private static final class ExcludeSubPartsInRule01TaskCreator extends TaskCreator
	{
		public ExcludeSubPartsInRule01TaskCreator()
		{
			super("ExcludeSubPartsInRule01");
		}

		@Override
		public BatchTask createTask(BatchRun run, Element taskElement)
		{
			// Unlike openruleset, a null or non-existent resource does not stop creation; the task
			// receives whatever getResource returned.
			Resource resource = getResource(ResourceType.Ruleset, taskElement);
			return new ExcludeSubPartsInRule01Task(resource);
		}
	}

	/**
	 * Taskcreator for exit task
	 * 
	 * 
	 */
	private static final class ExitTaskCreator extends TaskCreator
	{

		public ExitTaskCreator()
		{
			super("exit");
		}

		@Override
		public BatchTask createTask(BatchRun run, Element taskElement)
		{
			return new ExitTask();
		}

	}

	/**
	 * Taskcreator for bimmark tasks.
	 * 
	 * 
	 */
	private static final class BimMarkTaskCreator extends TaskCreator
	{

		public BimMarkTaskCreator()
		{
			super("bimmark");
		}

		@Override
		public BatchTask createTask(BatchRun run, Element taskElement)
		{

			return null;
		}

	}

	/**
	 * Taskcreator for bcfreport tasks.
	 * 
	 * 
	 */
	private static final class BcfReportTaskCreator extends TaskCreator
	{

		public BcfReportTaskCreator()
		{
			super("bcfreport");
		}

		@Override
		public BatchTask createTask(BatchRun run, Element taskElement)
		{
			BCFReportTask task = null;
			// The file attribute is required, and without it the result is null.
			String target = taskElement.getAttributeValue("file");
			String version = taskElement.getAttributeValue("version");
			if (target != null && target.length() > 0)
			{
				// Only an absent attribute becomes "2"; an empty string is passed through
				// unchanged.
				if (version == null)
				{
					version = "2";
				}
				// Report settings are built with true and with parameter reporting turned off, as
				// in the coordination and general reports.
				ReportingSettings settings = new ReportingSettings(true);
				settings.setReportParameters(false);
				task = new BCFReportTask(target, version, settings);
			}

			return task;
		}
	}

	/**
	 * Taskcreator for reportgeneration tasks.
	 * 
	 * 
	 */
	private static final class CoordinationReportTaskCreator extends TaskCreator
	{

		public CoordinationReportTaskCreator()
		{
			super("coordinationreport");
		}

		@Override
		public BatchTask createTask(BatchRun run, Element taskElement)
		{
			CoordinationReportTask task = null;
			String target = taskElement.getAttributeValue("file");
			// Uses the templatefile, templateProvider and templateResource attributes instead of
			// the default file, provider and resource names.
			Resource resource = getResource("templatefile",
			        "templateProvider",
			        "templateResource",
			        ResourceType.CoordinationReportTemplate,
			        taskElement);
			// A task is built only when the target path is non-empty and the template exists;
			// otherwise null is returned.
			if (target != null && target.length() > 0 && resource != null && resource.exists())
			{
				Element headerElement = taskElement.getChild("header");
				HeaderElement[] headers = null;

				if (headerElement != null)
				{
					// Each <line> child becomes a HeaderElement from its style attribute and text.
					// With no <header>, headers stays null, and an empty <header> gives a
					// zero-length array.
					List headerLines = headerElement.getChildren("line");
					int n = headerLines.size();
					headers = new HeaderElement[n];
					for (int i = 0; i < n; ++i)
					{
						Element lineElement = (Element) headerLines.get(i);
						headers[i] = new HeaderElement(lineElement.getAttributeValue("style"), lineElement.getText());
					}
				}

				ReportingSettings settings = new ReportingSettings(true);
				settings.setReportParameters(false);
				task = new CoordinationReportTask(target, resource, settings);

				task.setHeaders(headers);

			}
			// Only a template that was named but is missing is logged. A missing file attribute
			// alone returns null silently.
			if (resource != null && !resource.exists())
			{
				logger.error("Templatefile: {} could not be found.", resource);
			}
			return task;
		}

	}

	/**
	 * Taskcreator for reportgeneration tasks.
	 * 
	 * 
	 */
	private static final class GeneralReportTaskCreator extends TaskCreator
	{

		public GeneralReportTaskCreator()
		{
			super("generalreport");
		}

		@Override
		public BatchTask createTask(BatchRun run, Element taskElement)
		{
			GeneralReportTask task = null;
			String pdf = taskElement.getAttributeValue("pdffile");
			String rtf = taskElement.getAttributeValue("rtffile");

			// && binds tighter than ||, so one non-empty pdffile or rtffile is enough. The other
			// may be null and is passed on as is.
			if (pdf != null && pdf.length() > 0 || rtf != null && rtf.length() > 0)
			{
				Element headerElement = taskElement.getChild("header");
				HeaderElement[] headers = null;

				if (headerElement != null)
				{
					List headerLines = headerElement.getChildren("line");
					int n = headerLines.size();
					headers = new HeaderElement[n];
					for (int i = 0; i < n; ++i)
					{
						Element lineElement = (Element) headerLines.get(i);
						headers[i] = new HeaderElement(lineElement.getAttributeValue("style"), lineElement.getText());
					}
				}

				ReportingSettings settings = new ReportingSettings(true);
				settings.setReportParameters(false);
				task = new GeneralReportTask(pdf, rtf, settings);
				task.setHeaders(headers);
			}
			return task;
		}
	}

	/**
	 * Taskcreator for reportgeneration tasks.
	 * 
	 * 
	 */
	private static final class WriteReportTaskCreator extends TaskCreator
	{

		public WriteReportTaskCreator()
		{
			super("writereport");
		}

		@Override
		public BatchTask createTask(BatchRun run, Element taskElement)
		{
			WriteReportTask task = null;
			String pdf = taskElement.getAttributeValue("pdffile");
			String rtf = taskElement.getAttributeValue("rtffile");

			if (pdf != null && pdf.length() > 0 || rtf != null && rtf.length() > 0)
			{
				// major, normal, minor and rejected default to true, and accepted defaults to
				// false. Any value other than "true" in any case counts as false, so major="yes"
				// gives false.
				boolean major = "true".equalsIgnoreCase(taskElement.getAttributeValue("major", "true"));
				boolean normal = "true".equalsIgnoreCase(taskElement.getAttributeValue("normal", "true"));
				boolean minor = "true".equalsIgnoreCase(taskElement.getAttributeValue("minor", "true"));
				boolean rejected = "true".equalsIgnoreCase(taskElement.getAttributeValue("rejected", "true"));
				boolean accepted =
				        "true".equalsIgnoreCase(taskElement.getAttributeValue("accepted", "false"));

				Element headerElement = taskElement.getChild("header");
				HeaderElement[] headers = null;

				if (headerElement != null)
				{
					List headerLines = headerElement.getChildren("line");
					int n = headerLines.size();
					headers = new HeaderElement[n];
					for (int i = 0; i < n; ++i)
					{
						Element lineElement = (Element) headerLines.get(i);
						headers[i] = new HeaderElement(lineElement.getAttributeValue("style"), lineElement.getText());
					}
				}

				// Unlike the general and coordination reports, these settings are built with
				// false.
				ReportingSettings settings = new ReportingSettings(false);
				settings.setReportParameters(false);
				task = new WriteReportTask(pdf, rtf, settings, major, normal, minor, rejected, accepted);
				task.setHeaders(headers);
			}
			return task;
		}
	}

	/**
	 * Taskcreator for check tasks.
	 * 
	 * 
	 */
	private static final class CheckTaskCreator extends TaskCreator
	{

		public CheckTaskCreator()
		{
			super("check");
		}

		@Override
		public BatchTask createTask(BatchRun run, Element taskElement)
		{
			return new CheckTask();
		}
	}

	/**
	 * Taskcreator for ruleset close tasks.
	 * 
	 * 
	 */
	private static final class CloseRuleSetTaskCreator extends TaskCreator
	{

		public CloseRuleSetTaskCreator()
		{
			super("closeruleset");
		}

		@Override
		public BatchTask createTask(BatchRun run, Element taskElement)
		{
			return null;
		}
	}

	/**
	 * Taskcreator for ruleset opening tasks.
	 * 
	 * 
	 */
	private static final class OpenRuleSetTaskCreator extends TaskCreator
	{

		public OpenRuleSetTaskCreator()
		{
			super("openruleset");
		}

		@Override
		public BatchTask createTask(BatchRun run, Element taskElement)
		{
			OpenRuleSetTask task = null;
			Resource resource = getResource(ResourceType.Ruleset, taskElement);
			if (resource != null && resource.exists())
			{
				task = new OpenRuleSetTask(resource);
			}
			else
			{
				logger.error("Could not create task for {} . Check resource-definition!", getName());
			}
			return task;
		}

	}

	/**
	 * Taskcreator for model saving tasks.
	 * 
	 * 
	 */
	private static final class SaveModelTaskCreator extends TaskCreator
	{

		public SaveModelTaskCreator()
		{
			super("savemodel");
		}

		@Override
		public BatchTask createTask(BatchRun run, Element taskElement)
		{
			SaveModelTask task = null;
			String target = taskElement.getAttributeValue("file");
			if (target != null && target.length() > 0)
			{
				task = new SaveModelTask(target);
			}
			return task;
		}
	}

	/**
	 * Taskcreator for model closing tasks.
	 * 
	 * 
	 */
	private static final class CloseModelTaskCreator extends TaskCreator
	{

		public CloseModelTaskCreator()
		{
			super("closemodel");
		}

		@Override
		public BatchTask createTask(BatchRun run, Element taskElement)
		{
			return new CloseModelTask();
		}
	}

	/**
	 * Taskcreator for the model updating tasks
	 *
	 */
	private static final class UpdateModelTaskCreator extends TaskCreator
	{
		public UpdateModelTaskCreator()
		{
			super("updatemodel");
		}

		@Override
		public BatchTask createTask(BatchRun run, Element taskElement)
		{
			UpdateModelTask task = null;
			String target = taskElement.getAttributeValue("file");
			String newTarget = taskElement.getAttributeValue("with");

			// The file attribute is required. If with is absent or empty, the model is updated
			// from the same path, so file="a.ifc" alone gives UpdateModelTask("a.ifc", "a.ifc").
			if (target == null || target.isEmpty())
			{
				logger.error("Could not create UpdateModelTask.");
			}
			else
			{
				if (newTarget == null || newTarget.isEmpty())
				{
					newTarget = target;
				}
				task = new UpdateModelTask(target, newTarget);
			}
			return task;
		}
	}

	/**
	 * Taskcreator for model opening tasks.
	 * 
	 * 
	 */
	private static final class OpenModelTaskCreator extends TaskCreator
	{

		public OpenModelTaskCreator()
		{
			super("openmodel");
		}

		@Override
		public BatchTask createTask(BatchRun run, Element taskElement)
		{
			OpenModelTask task = null;
			String target = taskElement.getAttributeValue("file");
			String shortName = taskElement.getAttributeValue("shortname");
			String discipline = taskElement.getAttributeValue("discipline");
			// Without a non-empty file attribute no task is created, and discipline, shortname and
			// move children are ignored.
			if (target != null && target.length() > 0)
			{
				task = new OpenModelTask(target);
				task.setDiscipline(discipline);
				task.setShortName(shortName);
				List childList = taskElement.getChildren();

				// Read once per call, so dx, dy and dz are parsed in the length units configured
				// at the moment the task is created.
				LengthFormat lengthFormat = UnitSettingPlugin.getInstance().getLengthFormat();

				// Children not named "move" are skipped. For each move, an absent dx, dy or dz
				// leaves that component at 0.
				for (Iterator i = childList.iterator(); i.hasNext();)
				{
					Element child = (Element) i.next();
					if ("move".equals(child.getName()))
					{
						try
						{
							Vector3d translation = new Vector3d();
							String tx = child.getAttributeValue("dx");
							String ty = child.getAttributeValue("dy");
							String tz = child.getAttributeValue("dz");

							if (tx != null)
							{
								translation.x = lengthFormat.parse(tx);
							}

							if (ty != null)
							{
								translation.y = lengthFormat.parse(ty);
							}
							if (tz != null)
							{
								translation.z = lengthFormat.parse(tz);
							}

							// Called once for each move child that parses completely.
							task.setTranslation(translation);
						}
						catch (Exception e)
						{
							logger.error("Could not create OpenModelTask: ", e);
						}
					}
				}
			}
			return task;
		}
	}

	/**
	 * Taskcreator for batchcall tasks.
	 * 
	 * 
	 */
	private static final class BatchCallTaskCreator extends TaskCreator
	{

		public BatchCallTaskCreator()
		{
			super("batchcall");
		}

		@Override
		public BatchTask createTask(BatchRun run, Element taskElement)
		{
			BatchCallTask task = null;
			String target = taskElement.getAttributeValue("target");
			// The run is passed only to this task type, together with the target name it refers
			// to.
			if (target != null && target.length() > 0)
			{
				task = new BatchCallTask(run, target);
			}
			return task;
		}
	}

	/**
	 * Returns null for a name that no creator registered.
	 */
	public TaskCreator getTaskCreator(String creatorName)
	{
		return taskCreators.get(creatorName);
	}

	public void addTaskCreator(TaskCreator creator)
	{
		taskCreators.put(creator.getName(), creator);
	}

	private BatchPlugin()
	{
		// Every creator has a distinct name, so this order does not affect lookups.
		addTaskCreator(new BatchCallTaskCreator());
		addTaskCreator(new OpenModelTaskCreator());
		addTaskCreator(new UpdateModelTaskCreator());
		addTaskCreator(new CloseModelTaskCreator());
		addTaskCreator(new OpenRuleSetTaskCreator());
		addTaskCreator(new CloseRuleSetTaskCreator());
		addTaskCreator(new CheckTaskCreator());
		addTaskCreator(new WriteReportTaskCreator());
		addTaskCreator(new BimMarkTaskCreator());
		addTaskCreator(new ExitTaskCreator());
		addTaskCreator(new SaveModelTaskCreator());
		addTaskCreator(new AutoCommentTaskCreator());
		addTaskCreator(new SetStatusReporterTaskCreator());
		addTaskCreator(new CreatePresentationTaskCreator());
		addTaskCreator(new GeneralReportTaskCreator());
		addTaskCreator(new BcfReportTaskCreator());
		addTaskCreator(new CoordinationReportTaskCreator());
		addTaskCreator(new ExcludeSubPartsInRule01TaskCreator());
		addTaskCreator(new OpenClassificationTaskCreator());
		addTaskCreator(new UpdatePresentationTaskCreator());
	}

	public BatchAction getBatchAction()
	{
		return batchAction;
	}

	@Override
	public void exit()
	{
	}

	@Override
	public void update(PluginStateChangedEvent stateChangeEvent)
	{
	}

	@Override
	public ResourceBundle initResources(Locale locale)
	{
		// The bundle is resolved from this base name for the requested locale, using the standard
		// ResourceBundle fallback rules.
		return ResourceBundle.getBundle("com.renlerex.saf.plugins.batchplugin.res.BatchPlugin", locale);
	}

	/**
	 * Returns the {@link SModel} that contains the file at the given path, or
	 * null if the path is not found in the loaded models.
	 * 
	 * @param location
	 * @return the model or null
	 */
	public static SModel findModelLoadedFrom(String location)
	{
		// Decided once: an existing local path is turned into a file URL, and anything else is
		// parsed as a URI. For example, an existing /data/a.ifc becomes file:/data/a.ifc.
		boolean readFromFile = new File(location).exists();
		SModel result = null;
		SModel rootModel = ProductModelHandlingPlugin.getInstance().getCurrentModel();
		// Every SModel found under the current root model is a candidate, and the first match ends
		// the search.
		List<SModel> models = Arrays.asList(rootModel.findAll(SModel.class));

		for (SModel m : models)
		{
			// The URL is rebuilt for each model, but the result is the same every time. If the
			// location is malformed, url stays null, a stack trace is printed for each model, and
			// null is returned.
			ExternalFile file = m.getExternalFile("IFC");
			URL url = null;
			try
			{
				if (readFromFile)
				{
					url = new File(location).toURI().toURL();
				}
				else
				{
					url = new URI(location).toURL();
				}
			}
			catch (MalformedURLException e)
			{
				e.printStackTrace();
			}
			catch (URISyntaxException e)
			{
				e.printStackTrace();
			}

			if (url != null && file.getUrl().toString().equals(url.toString()))
			{
				result = m;
				break;
			}
		}
		return result;
	}

	public static boolean urlFound(String urlString) throws IOException
	{
		// IOException from opening, connecting or reading the response propagates to the caller.
		HttpURLConnection connection = (HttpURLConnection) new URL(urlString).openConnection();
		// The static setting changes the redirect default for later HttpURLConnection objects in
		// the JVM. This connection already exists, so its own redirects are turned off on the next
		// line.
		HttpURLConnection.setFollowRedirects(false);
		connection.setInstanceFollowRedirects(false);
		// A HEAD request fetches only the status, not the body.
		connection.setRequestMethod("HEAD");
		connection.connect();

		// Only 200 counts as found, so an unfollowed 301 or 302 redirect returns false.
		if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
		{
			return true;
		}

		return false;
	}
}
