/*
 * Formats an entity's identity by concatenating property values and delimiters taken from a list
 * of rows. The rows are loaded from an XML settings file and written back by save. A single lazily
 * created instance reads the file on its first getInstance call. The rows live in one static list
 * that formatting, saving, getRows and setRows all share, and setRows replaces its contents in
 * place. When no row produces text, the entity's display name is used instead.
 */
package com.renlerex.saf.plugins.presentationplugin;

import com.renlerex.sae.redox.Entity;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.plugins.filteringplugin.PropertyReference;
import com.renlerex.saf.plugins.filteringplugin.PropertyReferenceSerializer;
import com.renlerex.util.extensions.ExtensionInterface;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

@ExtensionInterface
public final class ComponentReportedIdentity {

	private static ComponentReportedIdentity instance = null;

	private static ArrayList<IdentityRow> rows = new ArrayList<>();

	public List<IdentityRow> getRows() {
		// A read-only view of the shared list, so later setRows calls show through it.
		return Collections.unmodifiableList(rows);
	}

	public void setRows(List<IdentityRow> rows) {
		ComponentReportedIdentity.rows.clear();
		ComponentReportedIdentity.rows.addAll(rows);
	}


	@SuppressFBWarnings(value = "DM_DEFAULT_ENCODING", justification = "Keep default encoding system dependent")
	private ComponentReportedIdentity(File file) {
		StringBuilder sb = new StringBuilder();
		// A missing file leaves the text empty and loads no rows. Otherwise characters are read
		// one at a time in the platform default charset, and read errors are printed.
		if (file.exists()) {
			FileReader fileReader = null;
			try {
				fileReader = new FileReader(file);
				int character = fileReader.read();
				while (character != -1) {
					sb.append((char) character);
					character = fileReader.read();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (fileReader != null) {
					try {
						fileReader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		String xml = sb.toString();
		if (xml != null && !xml.isEmpty()) {
			try {
				SAXBuilder saxBuilder = new SAXBuilder();
				// do not resolve external entities
				saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
				saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				ByteArrayInputStream inputStream = new ByteArrayInputStream(xml.getBytes());
				Document dom = saxBuilder.build(inputStream);
				Element element = dom.getRootElement();

				for (Element rowElement : (List<Element>) element.getChildren("row")) {
					PropertyReference propertyReference = PropertyReferenceSerializer
							.getPropertyReference(rowElement.getChild("property"));
					Element delimiterElement = rowElement.getChild("delimiter");
					// A missing delimiter element becomes an empty delimiter, matching save, which
					// writes one only when non-empty.
					String delimiter = delimiterElement != null ? delimiterElement.getValue() : "";
					IdentityRow row = new IdentityRow(propertyReference, delimiter);
					rows.add(row);
				}
			} catch (Exception e) {
				// Any failure is printed; rows added before it stay in the list.
				e.printStackTrace();
			}
		}
	}


	public static ComponentReportedIdentity getInstance() {
		if (instance == null) {
			instance = new ComponentReportedIdentity(
					new File(Application.getSettingsFolder(), PresentationPlugin.getSettingsFileName()));
		}
		return instance;
	}

	/**
	 * Rows without a property add only their delimiter; rows whose value is null or empty add
	 * nothing, not even their delimiter. With rows (name, "-") and (id, "") and values "Pump" and
	 * "7", the result is "Pump-7"; with an empty name it is "7".
	 */
	public String getFormattedIdentity(Entity entity) {
		StringBuffer sb = new StringBuffer();
		for (IdentityRow row : rows) {
			PropertyReference propertyReference = row.getPropertyReference();
			if (propertyReference == null) {
				appendDelimiter(sb, row);
				continue;
			}
			String value = propertyReference.getStringValue(entity);
			if (value != null && !value.toString().isEmpty()) {
				sb.append(value.toString());
				appendDelimiter(sb, row);
			}
		}
		return sb.length() > 0 ? sb.toString() : entity.getDisplayName();
	}

	private void appendDelimiter(StringBuffer sb, IdentityRow row) {
		String delimiter = row.getDelimiter();
		if (delimiter != null) {
			sb.append(delimiter);
		}
	}


	/**
	 * Formats each entity in the set's iteration order through the singleton and ends each with a
	 * newline; an empty set gives an empty string.
	 */
	public Object getFormattedIdentity(Set<Entity> selectionE) {
		StringBuilder sb = new StringBuilder();
		for (Entity entity : selectionE) {
			String display_name = ComponentReportedIdentity.getInstance().getFormattedIdentity(entity);
			sb.append(display_name).append("\n");
		}
		return sb.toString();
	}



	/**
	 * Rows with neither a property nor a non-empty delimiter are not written, so they are gone
	 * after the next load; write errors are printed, not thrown.
	 */
	public void save(File file) {
		Document doc = new Document();
		org.jdom.Element rootElement = new org.jdom.Element("ComponentReportIdentity");
		for (IdentityRow row : rows) {
			PropertyReference propertyReference = row.getPropertyReference();
			org.jdom.Element element = new org.jdom.Element("row");
			boolean store = false;

			if (propertyReference != null) {
				new PropertyReferenceSerializer(propertyReference).addToXml(element);
				store = true;
			}
			String delimiter = row.getDelimiter();
			if (delimiter != null && !delimiter.isEmpty()) {
				org.jdom.Element subelement = new org.jdom.Element("delimiter");
				subelement.addContent(delimiter);
				element.addContent(subelement);
				store = true;
			}
			if (store) {
				rootElement.addContent(element);
			}
		}
		doc.setRootElement(rootElement);

		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			XMLOutputter xmlPrinter = new XMLOutputter(Format.getPrettyFormat());
			xmlPrinter.output(doc, new BufferedOutputStream(fos));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * A null property reference makes the row contribute only its delimiter.
	 */
	public static class IdentityRow {

		private String delimiter = null;

		private PropertyReference propertyReference = null;

		public IdentityRow(PropertyReference px, String delimiter) {
			this.propertyReference = px;
			this.delimiter = delimiter;
		}

		public String getDelimiter() {
			return this.delimiter;
		}

		public void setDelimiter(String delimiter) {
			this.delimiter = delimiter;
		}

		public PropertyReference getPropertyReference() {
			return this.propertyReference;
		}

		public void setPropertyReference(PropertyReference propertyReference) {
			this.propertyReference = propertyReference;
		}

	}

}
