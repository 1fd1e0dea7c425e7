/*
 * Converts property references to and from a small XML form: a property element whose type
 * attribute names a Types constant, with a params child holding the fields of that kind of
 * reference. Reading parses a string with external entity and DTD loading turned off, then
 * dispatches on the type to one builder per kind. Writing picks the kind by instanceof and
 * attaches the element either under a given parent element or as a document root. toXmlString and
 * getPropertyReference(String) form the whole-document round trip.
 */
package com.renlerex.saf.plugins.filteringplugin;

import com.renlerex.saf.plugins.componentviewerplugin.ui.IdentificationType;
import com.renlerex.saf.plugins.filteringplugin.properties.ClassificationPropertyReference;
import com.renlerex.saf.plugins.filteringplugin.properties.DoubleIdentificationPropertyReference;
import com.renlerex.saf.plugins.filteringplugin.properties.DoublePropertyReference;
import com.renlerex.saf.plugins.filteringplugin.properties.IdentificationPropertyReference;
import com.renlerex.saf.plugins.filteringplugin.properties.PropertySetPropertyReference;
import com.renlerex.util.extensions.ExtensionInterface;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

@ExtensionInterface
public class PropertyReferenceSerializer {

	/**
	 * Constant names are written verbatim as the type attribute and read back with valueOf, so
	 * renaming one makes stored XML with the old name unreadable.
	 */
	enum Types { DoubleProperty, IdentificationProperty, DoubleIdentificationProperty, PropertySetProperty, ClassificationProperty };

	final PropertyReference reference;

	public PropertyReferenceSerializer(PropertyReference reference)
	{
		this.reference = reference;
	}

	@SuppressFBWarnings(value = "DM_DEFAULT_ENCODING", justification = "Keep default encoding system dependent")
	public static PropertyReference getPropertyReference(String xmlString)
	{
		// Null or empty input yields null without parsing.
		if (xmlString == null || xmlString.isEmpty())
		{
			return null;
		}

		SAXBuilder builder = new SAXBuilder();
		// Do not resolve external entities or DTDs
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		try {
			// Parse and read failures are printed and yield null.
			Document doc = builder.build(
				new ByteArrayInputStream(xmlString.getBytes()));
			Element root = doc.getRootElement();
			return getPropertyReference(root);
		} catch (JDOMException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static PropertyReference getPropertyReference(Element element)
	{
		if (element != null)
		{
			String s = element.getAttributeValue("type");
			if (s != null)
			{
				// A type name that is not a Types constant makes valueOf throw
				// IllegalArgumentException, which is not caught here; a null element or missing
				// type attribute returns null.
				Types t = Types.valueOf(s);
				switch(t)
				{
				case DoubleProperty:
					return doubleReference(element);
				case IdentificationProperty:
					return identificationReference(element);
				case PropertySetProperty:
					return propertySetReference(element);
				case DoubleIdentificationProperty:
					return doubleIdentificationReference(element);
				case ClassificationProperty:
					return classificationReference(element);
				}
			}
		}
		return null;
	}

	private static ClassificationPropertyReference classificationReference(Element elem)
	{
		// Each builder expects a params child; the name attribute is passed on as is, even when
		// absent.
		Element e = elem.getChild("params");
		String name =
			e.getAttributeValue("name");

		return new ClassificationPropertyReference(name);
	}

	private static PropertyReference doubleIdentificationReference(
		Element elem) {
		Element e = elem.getChild("params");
		String type = e.getAttributeValue("name");
		IdentificationType idType = IdentificationType.getType(type);
		// quantityType must be decimal integer text, otherwise parseInt throws
		// NumberFormatException.
		int quantityType = Integer.parseInt(e.getAttributeValue("quantityType"));
		return new DoubleIdentificationPropertyReference(idType, quantityType);
	}

	private static PropertyReference propertySetReference(
		Element elem) {

		Element e = elem.getChild("params");
		String propertySet = e.getAttributeValue("propertySet");
		String property = e.getAttributeValue("property");
		Class<?> quantityType = null;
		// An empty or unknown class name, such as the empty text written for a null quantity type,
		// fails Class.forName, is printed, and leaves the quantity type null, so null survives the
		// round trip.
		String className = e.getAttributeValue("quantityType");
		if (className != null)
		{
			try {
				quantityType = Class.forName(className);
			} catch (ClassNotFoundException e1) {
				e1.printStackTrace();
			}
		}
		// Unchecked cast: whatever class was loaded is passed on as an enum class type.
		return new PropertySetPropertyReference(propertySet, property, (Class<? extends Enum>) quantityType);
	}

	private static PropertyReference identificationReference(
		Element elem) {

		Element e = elem.getChild("params");
		String type = e.getAttributeValue("name");
		IdentificationType idType = IdentificationType.getType(type);
		// An unknown identification name yields null rather than a reference.
		if (idType != null)
		{
			return new IdentificationPropertyReference(idType);
		}
		return null;
	}


	private static PropertyReference doubleReference(
		Element elem) {

		Element e = elem.getChild("params");
		String className = e.getAttributeValue("declaringClass");
		String fieldName = e.getAttributeValue("field");
		// Both attributes are required; a missing one, or a class that cannot be loaded, gives
		// null.
		if (fieldName != null && className != null)
		{
			try {
				Class<?> declaringClass = Class.forName(className);
				return new DoublePropertyReference(fieldName, declaringClass);
			} catch (ClassNotFoundException e1) {
				e1.printStackTrace();
				return null;
			}
		}
		else
		{
			return null;
		}
	}

	public static String toXmlString(PropertyReference ref)
	{
		return new PropertyReferenceSerializer(ref).toXmlString();
	}

	/**
	 * Appends under an existing element so the reference can be embedded in a larger document.
	 */
	public void addToXml(Element parent)
	{
		writeTo(null, parent);
	}

	public void addToXml(Document parent)
	{
		writeTo(parent, null);
	}

	/**
	 * Exactly one of the two parents is expected to be non-null; the first instanceof branch that
	 * matches decides the format, and a reference of no listed kind adds nothing.
	 */
	private void writeTo(Document parentDoc, Element parentElem)
	{
		Element root = null;
		if (reference instanceof IdentificationPropertyReference)
		{
			IdentificationType idt = ((IdentificationPropertyReference)reference).getType();
			String typeName = Types.IdentificationProperty.toString();
			root = new Element("property").setAttribute("type", typeName);
			Element props = new Element("params");
			props.setAttribute("name", idt.getNameKey());
			root.addContent(props);
		}
		else if (reference instanceof DoubleIdentificationPropertyReference)
		{
			DoubleIdentificationPropertyReference ref =
				(DoubleIdentificationPropertyReference)reference;
			IdentificationType idt = ref.getType();
			String typeName = Types.DoubleIdentificationProperty.toString();
			root = new Element("property").setAttribute("type", typeName);
			Element props = new Element("params");
			props.setAttribute("name", idt.getNameKey());
			// Stored as decimal text and read back with parseInt.
			props.setAttribute("quantityType",Integer.toString(ref.getDoublePropertyQuantityType()));
			root.addContent(props);
		}
		else if (reference instanceof DoublePropertyReference)
		{
			DoublePropertyReference ref = (DoublePropertyReference)reference;
			String typeName = Types.DoubleProperty.toString();
			root = new Element("property").setAttribute("type", typeName);
			Element props = new Element("params");
			props.setAttribute("declaringClass", ref.getClazz().getName());
			props.setAttribute("field", ref.getFieldName());
			root.addContent(props);
		}
		else if (reference instanceof PropertySetPropertyReference)
		{
			PropertySetPropertyReference ref = (PropertySetPropertyReference)reference;
			root = new Element("property").setAttribute(
				"type", Types.PropertySetProperty.toString());
			Element props = new Element("params");
			String set = ref.getPropertySet();
			String property = ref.getProperty();
			Class<?> q = ref.getQuantityType();
			props.setAttribute("propertySet", set);
			props.setAttribute("property", property);
			// A null quantity type is written as an empty attribute, which reading turns back into
			// null.
			props.setAttribute("quantityType", (q != null) ? q.getName() : "");
			root.addContent(props);
		}
		else if (reference instanceof ClassificationPropertyReference)
		{
			ClassificationPropertyReference ref = (ClassificationPropertyReference)reference;
			root = new Element("property").setAttribute(
				"type", Types.ClassificationProperty.toString());
			Element props = new Element("params");
			String name = ref.getName();
			props.setAttribute("name", name);
			root.addContent(props);
		}

		if (root != null)
		{
			if (parentElem != null)
			{
				parentElem.addContent(root);
			}
			else
			{
				parentDoc.addContent(root);
			}
		}
	}

	public String toXmlString()
	{
		Document doc = new Document();
		addToXml(doc);
		// Compact output adds no whitespace, and the header declares US-ASCII.
		Format format = Format.getCompactFormat();
		format.setEncoding("US-ASCII");
		XMLOutputter out = new XMLOutputter(format);
		return out.outputString(doc);
	}
}
