/*
 * Reads and writes BCF 2.0 issue archives as zip files. Export sorts topics, viewpoints and
 * comments into per-topic Markup objects keyed by "<topicGuid>/markup.bcf", plus visualization
 * infos and image bytes keyed by their path in the archive. It then writes the version entry, the
 * optional project entry, the markups, the viewpoints and the images, in that order, through JAXB.
 * Import walks the zip entries: it copies the project name and id from project.bcfp into the
 * caller's project, and for each markup entry rebuilds the topic, its viewpoints with their image
 * bytes, and its comments. All conversion between the interface objects and the JAXB classes goes
 * through the BCF2_0XMLConverter built in the constructor.
 */
package com.renlerex.bcf.v2;

import com.renlerex.bcf.bcfv2.Comment;
import com.renlerex.bcf.bcfv2.Header;
import com.renlerex.bcf.bcfv2.Markup;
import com.renlerex.bcf.bcfv2.Project;
import com.renlerex.bcf.bcfv2.ProjectExtension;
import com.renlerex.bcf.bcfv2.Topic;
import com.renlerex.bcf.bcfv2.Version;
import com.renlerex.bcf.bcfv2.ViewPoint;
import com.renlerex.bcf.bcfv2.VisualizationInfo;
import com.renlerex.bcf.interfaces.BCFVersion;
import com.renlerex.bcf.interfaces.IBCFXMLReportable;
import com.renlerex.bcf.interfaces.IBitmaps;
import com.renlerex.bcf.interfaces.IComment;
import com.renlerex.bcf.interfaces.IObjectFactory;
import com.renlerex.bcf.interfaces.IProject;
import com.renlerex.bcf.interfaces.IProjectExtension;
import com.renlerex.bcf.interfaces.ITopic;
import com.renlerex.bcf.interfaces.IViewPoint;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class BCF2_0Agent {

	/**
	 * Written into bcf.version as both VersionId and DetailedVersion.
	 */
	private final BCFVersion version;

	public BCF2_0Agent(BCFVersion version, IObjectFactory factory) {
		this.version = version;
		converter = new BCF2_0XMLConverter(factory);
	}

	/**
	 * Holds only v2_0 and cannot be modified.
	 */
	public static final List<BCFVersion> supportedVersions = Collections
			.unmodifiableList(Arrays.asList(BCFVersion.v2_0));

	private static final Logger LOG = LoggerFactory.getLogger(BCF2_0Agent.class);
	/**
	 * Set once in the constructor and shared by every export and import method.
	 */
	protected BCF2_0XMLConverter converter;

	/**
	 * A null or empty array is logged and the method returns without writing anything to out, not
	 * even an empty zip. Null elements and objects of other types are skipped. Input order does
	 * not matter for grouping, because each export helper creates the topic's markup on demand: a
	 * comment seen before its topic lands in the same markup, and the topic is filled in later.
	 */
	public void exportBCF(OutputStream out, IProjectExtension iProjectExtension, IBCFXMLReportable[] objects)
			throws IOException {

		if (objects == null || objects.length == 0) {
			LOG.error("Nothing to export.");
			return;
		}

		HashMap<String, Markup> markups = new HashMap<>();
		HashMap<String, VisualizationInfo> vinfos = new HashMap<>();
		HashMap<String, byte[]> snapshots = new HashMap<>();

		for (IBCFXMLReportable object : objects) {
			if (object == null) {
				continue;
			}
			if (object instanceof ITopic) {
				exportTopic(markups, (ITopic) object);
			} else if (object instanceof IViewPoint) {
				exportViewpoint(markups, vinfos, snapshots, (IViewPoint) object);
			} else if (object instanceof IComment) {
				exportComment(markups, (IComment) object);
			}
		}

		// Closing this stream at the end also closes out. HashMap iteration leaves the order among
		// markups, viewpoints and images unspecified.
		ZipOutputStream zipStream = new ZipOutputStream(out);

		// Add bcf.version file
		addVersion(zipStream);

		addProject(zipStream, iProjectExtension);

		// Add markups
		for (Map.Entry<String, Markup> entry : markups.entrySet()) {
			// If marshalling fails, the error is only logged, and the entry is still closed and
			// left empty, so the remaining entries are written.
			zipStream.putNextEntry(new ZipEntry(entry.getKey()));
			marshal(zipStream, entry.getValue());
			zipStream.closeEntry();
		}

		// Add viewpoints
		for (Map.Entry<String, VisualizationInfo> entry : vinfos.entrySet()) {
			zipStream.putNextEntry(new ZipEntry(entry.getKey()));
			marshal(zipStream, entry.getValue());
			zipStream.closeEntry();
		}

		// Add snapshots
		addSnapshots(snapshots, zipStream);

		zipStream.close();

	}

	/**
	 * Images with null or zero-length bytes get no zip entry, so a referenced bitmap without bytes
	 * is left out of the archive.
	 */
	private static final void addSnapshots(HashMap<String, byte[]> snapshots, ZipOutputStream zipStream)
			throws IOException {
		for (Map.Entry<String, byte[]> entry : snapshots.entrySet()) {
			byte[] bytes = entry.getValue();
			if (bytes != null && bytes.length > 0) {
				zipStream.putNextEntry(new ZipEntry(entry.getKey()));
				zipStream.write(bytes);
				zipStream.closeEntry();
			}
		}
	}

	/**
	 * A null extension writes no project entry; otherwise the project is converted and the schema
	 * copied, and the static overload decides whether anything is written.
	 */
	private void addProject(ZipOutputStream zipStream, IProjectExtension iProjectExtension) {
		if (iProjectExtension != null) {
			ProjectExtension extension = new ProjectExtension();
			extension.setProject(converter.export2xml(iProjectExtension.getProject()));
			extension.setExtensionSchema(iProjectExtension.getExtensionSchema());
			addProject(zipStream, extension);
		}
	}

	/**
	 * Each comment is added to the markup of its topic, for example topic "abc" gives the key
	 * "abc/markup.bcf". Comments missing a GUID or a topic id are logged and dropped. The
	 * viewpoint reference is set whenever an id is present, without checking that such a viewpoint
	 * was exported.
	 */
	private void exportComment(HashMap<String, Markup> markups, IComment iComment) {
		if (markups == null) {
			LOG.debug("Map for Markups is null");
			return;
		}
		if (iComment == null) {
			return;
		}
		String commentGuid = iComment.getGuid();
		if (commentGuid == null || commentGuid.isEmpty()) {
			LOG.error("BCF Error : Cannot export comment without GUID.");
			return;
		}

		String topicGuid = iComment.getTopicId();
		if (topicGuid == null || topicGuid.isEmpty()) {
			LOG.error("BCF Error : Comment (GUID = " + commentGuid + ") is not linked to any topic.");
			return;
		}
		String markupKey = getMarkupKey(topicGuid);

		Markup markup = markups.get(markupKey);
		if (markup == null) {
			markup = new Markup();
			markups.put(markupKey, markup);
		}

		Comment comment = converter.export2xml(iComment);
		markup.getComment().add(comment);

		String viewpointId = iComment.getViewpointId();
		if (viewpointId != null && !viewpointId.isEmpty()) {
			Comment.Viewpoint viewpoint = new Comment.Viewpoint();
			viewpoint.setGuid(viewpointId);
			comment.setViewpoint(viewpoint);
		} else {
			LOG.info("Comment (GUID = " + commentGuid + ") is not linked to any viewpoint.");
		}
	}

	/**
	 * A current viewpoint uses fixed file names, and any other viewpoint uses its own GUID. For
	 * topic "t1" and viewpoint "v9" that is not current, the visualization key is "t1/v9.bcfv",
	 * the markup refers to "v9.bcfv" and "v9.png", and the image key is "t1/v9.png". For a current
	 * viewpoint they are "t1/viewpoint.bcfv" and "t1/snapshot.png". A second current viewpoint in
	 * one topic replaces the first one's files, while both ViewPoint records stay in the markup.
	 */
	private void exportViewpoint(HashMap<String, Markup> markups, HashMap<String, VisualizationInfo> vinfos,
			HashMap<String, byte[]> snapshots, IViewPoint iViewPoint) {
		if (markups == null) {
			LOG.debug("Map for Markups is null");
			return;
		}
		if (iViewPoint == null) {
			return;
		}
		if (vinfos == null) {
			LOG.debug("Map for Viewpoints is null");
			return;
		}
		String viewpointGuid = iViewPoint.getGuid();
		if (viewpointGuid == null || viewpointGuid.isEmpty()) {
			LOG.error("BCF Error : Cannot export viewpoint without GUID.");
			return;
		}

		String topicGuid = iViewPoint.getTopicGuid();
		if (topicGuid == null || topicGuid.isEmpty()) {
			LOG.error("BCF Error : Viewpoint (GUID = " + viewpointGuid + ") is not linked to any topic.");
			return;
		}

		String viewpointKey = topicGuid + "/viewpoint.bcfv";
		boolean isCurrent = iViewPoint.isCurrentViewpoint();
		if (isCurrent == false) {
			viewpointKey = topicGuid + "/" + viewpointGuid + ".bcfv";
		}

		// Creates the markup when no topic or comment for this GUID has been seen yet.
		String markupKey = getMarkupKey(topicGuid);
		Markup markup = markups.get(markupKey);
		if (markup == null) {
			markup = new Markup();
			markups.put(markupKey, markup);
		}

		VisualizationInfo vinfo = converter.export2xml(iViewPoint);
		vinfos.put(viewpointKey, vinfo);

		ViewPoint vp = new ViewPoint();
		vp.setGuid(viewpointGuid);
		if (isCurrent) {
			vp.setViewpoint("viewpoint.bcfv");
			vp.setSnapshot("snapshot.png");
		} else {
			vp.setViewpoint(viewpointGuid + ".bcfv");
			vp.setSnapshot(viewpointGuid + ".png");
		}

		markup.getViewpoints().add(vp);

		// When the image map is null, neither the snapshot nor the bitmaps are recorded, but the
		// visualization and the markup reference are still added.
		byte[] snapshotBytes = iViewPoint.getSnapshotBytes();
		if (snapshots == null) {
			LOG.debug("Map for Snapshots is null");
		} else {
			if (snapshotBytes != null && snapshotBytes.length > 0) {
				snapshots.put(topicGuid + "/" + vp.getSnapshot(), snapshotBytes);
			}

			List<IBitmaps> bitmaps = iViewPoint.getBitmaps();
			if (bitmaps != null) {
				for (IBitmaps iBitmaps : bitmaps) {
					// The bitmap reference is used as the full zip path, without the topic folder
					// prefix; import reads it back with the same path.
					snapshots.put(iBitmaps.getReference(), iBitmaps.getBitmapBytes());
				}
			}
		}

	}

	/**
	 * Sets the topic and header on the markup, which may already exist from an earlier viewpoint
	 * or comment. A second topic with the same GUID overwrites both.
	 */
	private void exportTopic(HashMap<String, Markup> markups, ITopic iTopic) {
		if (iTopic == null) {
			return;
		}

		if (iTopic.getGuid() == null || iTopic.getGuid().isEmpty()) {
			// TODO Perhaps we should generate uuid instead?
			LOG.error("BCF Error : Cannot export topic without GUID.");
			return;
		}

		String key = getMarkupKey(iTopic.getGuid());
		Markup markup = markups.get(key);
		if (markup == null) {
			markup = new Markup();
			markups.put(key, markup);
		}
		markup.setTopic(converter.export2xml(iTopic));
		markup.setHeader(converter.exportHeader2xml(iTopic.getHeader()));
	}

	/**
	 * Example: "abc" gives "abc/markup.bcf"; import treats the text before "/markup" as the folder
	 * of that topic's files.
	 */
	private String getMarkupKey(String guid) {
		return guid + "/markup.bcf";
	}

	/**
	 * Any failure is only logged. The entry opened here is closed by the next putNextEntry or by
	 * the final close.
	 */
	private void addVersion(ZipOutputStream zipStream) {
		try {
			zipStream.putNextEntry(new ZipEntry("bcf.version"));
			JAXBContext jaxbContext = JAXBContext.newInstance(Version.class);
			Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
			jaxbMarshaller.setProperty(Marshaller.JAXB_NO_NAMESPACE_SCHEMA_LOCATION, "version.xsd");
			jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);

			Version version = new Version();
			version.setVersionId(this.version.getText());
			version.setDetailedVersion(this.version.getText());
			jaxbMarshaller.marshal(version, zipStream);

		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}
	}

	/**
	 * Adds a markup.xsd schema location. Opening and closing the entry is left to the caller.
	 */
	private static void marshal(OutputStream zipStream, Markup markup) {
		try {
			JAXBContext jaxbContext = JAXBContext.newInstance(markup.getClass());
			Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
			jaxbMarshaller.setProperty(Marshaller.JAXB_NO_NAMESPACE_SCHEMA_LOCATION, "markup.xsd");
			jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
			jaxbMarshaller.marshal(markup, zipStream);

		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}
	}

	/**
	 * project.bcfp is written only when the project or the extension schema is non-null.
	 */
	private static void addProject(ZipOutputStream zipStream, ProjectExtension extension) {
		if (extension.getProject() != null || extension.getExtensionSchema() != null) {
			try {
				ZipEntry issueEntry = new ZipEntry("project.bcfp");
				zipStream.putNextEntry(issueEntry);
				JAXBContext jaxbContext = JAXBContext.newInstance(extension.getClass());
				Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
				jaxbMarshaller.setProperty(Marshaller.JAXB_NO_NAMESPACE_SCHEMA_LOCATION, "project.xsd");
				jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
				jaxbMarshaller.marshal(extension, zipStream);

			} catch (Exception e) {
				LOG.error(e.getMessage(), e);
			}
		}
	}

	private static void marshal(OutputStream zipStream, VisualizationInfo visinfo) {
		try {
			JAXBContext jaxbContext = JAXBContext.newInstance(visinfo.getClass());
			Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
			jaxbMarshaller.setProperty(Marshaller.JAXB_NO_NAMESPACE_SCHEMA_LOCATION, "visinfo.xsd");
			jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
			jaxbMarshaller.marshal(visinfo, zipStream);
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}
	}

	/**
	 * A null list returns before the file is opened. Objects are appended in zip entry order, with
	 * each markup contributing its topic, viewpoints and comments together.
	 */
	public void importBCF(File zip, IProjectExtension iProjectExtension, List<IBCFXMLReportable> list)
			throws IOException {
		if (list == null) {
			return;
		}

		ZipFile zipFile = new ZipFile(zip);
		try {
		Enumeration<? extends ZipEntry> e = zipFile.entries();
		while (e.hasMoreElements()) {

			ZipEntry entry = e.nextElement();

			if (entry.isDirectory()) {
				continue;
			}

			String name = entry.getName();
			// Matches "project.bcfp" anywhere in the entry name, not only at the archive root.
			if (name.indexOf("project.bcfp") != -1) {

				// Without a target project, the entry is logged and skipped.
				IProject iProject = iProjectExtension.getProject();
				if (iProject == null) {
					LOG.error("Missing IProject in IProjectExtension");
					continue;
				}

				ProjectExtension ext = (ProjectExtension) unmarshal(zipFile.getInputStream(entry),
						ProjectExtension.class);

				Project p = (ext != null) ? ext.getProject() : null;
				if (p != null) {
					iProject.setProjectName(p.getName());
					iProject.setProjectId(p.getProjectId());
				}
			} else {
				// The first path segment, split on '/' or '\\', must exist. Root-level entries
				// such as bcf.version therefore have no GUID and are skipped. The lowercased value
				// only decides whether the entry is considered.
				String guid = null;
				int charIndex = name.indexOf('/');
				if (charIndex == -1) {
					charIndex = name.indexOf('\\');
				}
				if (charIndex != -1) {
					guid = importGuid(name.substring(0, charIndex));
				}

				if (guid != null) {
					try {
						// Only markup entries are processed here; viewpoint and image entries are
						// read through the markup that names them. Example: "ABC/markup.bcf" gives
						// indexOf 3 and base "ABC/", which keeps its original case.
						int indexOf = name.indexOf("/markup");
						if (indexOf == -1) {
							indexOf = name.indexOf("\\markup");
						}
						if (indexOf != -1) {
							String base = name.substring(0, indexOf + 1);
							list.addAll(importMarkup(zipFile, entry, base));
						}
					} catch (Exception ex) {
						// A failing markup is logged at info level and skipped, and the remaining
						// entries are still read.
						LOG.info(ex.getMessage(), ex);
					}
				}
			}
		}
		} finally {
			// Closes the archive even when reading throws.
			zipFile.close();
		}

	}

	private String importGuid(String guid) {
		return (guid != null) ? guid.toLowerCase() : null;
	}

	/**
	 * Any JAXB or parser setup failure is logged and gives null. Namespace awareness lets JAXB
	 * match the namespaced elements.
	 */
	private Object unmarshal(InputStream zipStream, Class<?> clazz) {
		try {
			JAXBContext jaxbContext = JAXBContext.newInstance(clazz);
			Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();

			// Parse with external entities and external DTDs disabled
			SAXParserFactory parserFactory = SAXParserFactory.newInstance();
			parserFactory.setNamespaceAware(true);
			parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			SAXSource source = new SAXSource(parserFactory.newSAXParser().getXMLReader(), new InputSource(zipStream));

			return jaxbUnmarshaller.unmarshal(source);

		} catch (JAXBException | ParserConfigurationException | SAXException e) {
			LOG.error(e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Results come in order: the topic, then the viewpoints in markup order, then the comments.
	 * Header files are converted only when a header is present.
	 */
	private List<IBCFXMLReportable> importMarkup(ZipFile zipFile, ZipEntry entry, String base) throws IOException {
		ArrayList<IBCFXMLReportable> list = new ArrayList<>();

		InputStream entryStream = zipFile.getInputStream(entry);
		Markup markup;
		try {
			markup = (Markup) unmarshal(entryStream, Markup.class);
		} finally {
			entryStream.close();
		}

		Topic topic = markup.getTopic();
		ITopic iTopic = converter.importFromXml(topic);
		Header header = markup.getHeader();
		if (header != null) {
			iTopic.setHeader(converter.importFromXml(header.getFile()));
		}
		list.add(iTopic);

		for (ViewPoint vp : markup.getViewpoints()) {
			String vpname = vp.getViewpoint();
			// Current status is recovered from the fixed file name used on export. The
			// visualization is read from base plus that name, for example "t1/" + "v9.bcfv".
			boolean isCurrent = vpname.equals("viewpoint.bcfv");
			VisualizationInfo vi = importViewpoint(isCurrent, zipFile, base + vpname);
			IViewPoint iViewPoint = null;
			iViewPoint = converter.importFromXml(vi, vp.getGuid(), topic.getGuid());
			// Viewpoints the converter cannot build are skipped, along with their images.
			if (iViewPoint == null) {
				continue;
			}
			iViewPoint.setCurrentViewpoint(isCurrent);
			// A missing snapshot entry yields an empty array rather than null.
			byte[] bytes = importImageBytes(zipFile, base, vp.getSnapshot());
			iViewPoint.setSnapshot(bytes);
			List<IBitmaps> bitmaps = iViewPoint.getBitmaps();
			if (bitmaps == null) {
				bitmaps = new ArrayList<>();
			}
			// Bitmaps read from the file are appended to any list the converter already created,
			// each with bytes loaded from its reference used as a full zip path.
			for (VisualizationInfo.Bitmaps bitmap : vi.getBitmaps()) {
				String reference = bitmap.getReference();
				if (reference != null) {
					bytes = importImageBytes(zipFile, reference);
					IBitmaps iBitmaps = converter.importFromXml(bitmap);
					iBitmaps.setBitmapBytes(bytes);
					bitmaps.add(iBitmaps);
				}
			}
			iViewPoint.setBitmaps(bitmaps);

			list.add(iViewPoint);
		}

		for (Comment c : markup.getComment()) {
			Comment.Viewpoint viewpoint = c.getViewpoint();
			String vpGuid = null;
			if (viewpoint != null) {
				vpGuid = viewpoint.getGuid();
			}
			// The comment gets a null viewpoint GUID when it has no viewpoint element, and the
			// topic GUID from the markup's own topic.
			list.add(converter.importFromXml(c, vpGuid, topic.getGuid()));
		}
		return list;
	}

	/**
	 * Looks the entry up by exact name and unmarshals it; a parse failure gives null.
	 */
	private VisualizationInfo importViewpoint(boolean isCurrent, ZipFile zipFile, String entryName) throws IOException {
		ZipEntry entry = zipFile.getEntry(entryName);
		InputStream entryStream = zipFile.getInputStream(entry);
		VisualizationInfo visualizationInfo = (VisualizationInfo) unmarshal(entryStream, VisualizationInfo.class);
		return visualizationInfo;
	}

	/**
	 * Joins base and name directly, so base must already end with the separator, as importBCF's
	 * base does.
	 */
	private static byte[] importImageBytes(ZipFile zipFile, String base, String name) throws IOException {
		return importImageBytes(zipFile, base + name);
	}

	/**
	 * The lookup uses only the entry name; when no stream is returned, an empty array stands for
	 * the missing image.
	 */
	private static byte[] importImageBytes(ZipFile zipFile, String name) throws IOException {
		ZipEntry entry = new ZipEntry(name);
		InputStream entryStream = zipFile.getInputStream(entry);
		if (entryStream == null) {
			return new byte[0];
		}
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		try {
			copy(entryStream, outputStream);
		} finally {
			entryStream.close();
		}
		return outputStream.toByteArray();
	}

	/**
	 * Writes exactly the n bytes each read returns and sums them, so a 10000-byte entry read in
	 * chunks of up to 4096 returns 10000. Neither stream is closed here.
	 */
	private static long copy(InputStream input, OutputStream output) throws IOException {

		byte[] buffer = new byte[4096];
		long count = 0;
		int n = 0;
		while (-1 != (n = input.read(buffer))) {
			output.write(buffer, 0, n);
			count += n;
		}
		return count;
	}

}
