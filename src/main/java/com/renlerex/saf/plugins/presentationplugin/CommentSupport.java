/*
 * Keeps a list of Comment objects that can be built from, and written back to, an XML document
 * whose root holds one Comment element per entry. The XML constructor reads back the element names
 * and the Guid attribute that convertToXML writes. A plain string without an XML declaration
 * becomes a single undated comment instead. Every insertion, whether from copying, parsing,
 * addComment or merge, goes through the overridden add, which places each comment by its time
 * value. A system property, read once when the class loads, decides whether toString prefixes
 * author and date.
 */
package com.renlerex.saf.plugins.presentationplugin;

import com.renlerex.saf.core.util.reporting.SafElement;
import com.renlerex.saf.plugins.checkingplugin.BCFDate;
import com.renlerex.util.extensions.ExtensionInterface;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.UUID;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Utility class for saving comments into XML and parsing them back.
 */
@ExtensionInterface
public final class CommentSupport extends ArrayList<Comment> {

	private static final long serialVersionUID = 4569842510125179886L;

	private static final boolean showAuthorAndDate;

	static {
		String showAuthorAndDatePropName = "ShowCommentAuthorAndDate";
		String showAuthorAndDateDefaultValue = "true";
		String showAuthorAndDateStr = System.getProperty(showAuthorAndDatePropName, showAuthorAndDateDefaultValue);
		// Only the exact lowercase string "true" enables the prefix, so "TRUE" or "yes" turn it
		// off; an unset property counts as "true".
		showAuthorAndDate = "true".equals(showAuthorAndDateStr);
	}

	public static boolean isShowAuthorAndDate() {
		return showAuthorAndDate;
	}

	public CommentSupport(CommentSupport oc) {
		this(oc, false);
	}

	/**
	 * A null source yields an empty list; each copy is inserted through add, so it is placed by
	 * its time like any new comment.
	 */
	public CommentSupport(CommentSupport oc, boolean keepGUID) {
		if (oc != null) {
			for (final Comment comment : oc) {
				add(new Comment(comment, keepGUID));
			}
		}
	}

	@SuppressFBWarnings(value = "DM_DEFAULT_ENCODING", justification = "Keep default encoding system dependent")
	public CommentSupport(String xml) {
		super(3);

		// Output of convertToXML begins with an XML declaration, which is what this check detects;
		// any other text is kept whole as one comment with a null date and an empty author.
		if (!xml.startsWith("<?xml")) {
			final Comment comment = new Comment(xml);
			comment.setDate(null);
			comment.setAuthor("");
			add(comment);
			return;
		}

		try {
			SAXBuilder saxBuilder = new SAXBuilder();
			// do not resolve external entities
			saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// A JDOMException or IOException from parsing is only printed, so malformed XML gives
			// an empty list rather than an error.
			Document dom = saxBuilder.build(new ByteArrayInputStream(xml.getBytes()));

			Element ec = dom.getRootElement();
			@SuppressWarnings("unchecked")
			final List<Element> il = ec.getChildren("Comment");
			for (final Element element : il) {
				String vstat = element.getChildText("VerbalStatus");

				final Comment comment = new Comment("", vstat);
				final Attribute guidAttribute = element.getAttribute("Guid");
				String guid = guidAttribute.getValue();
				comment.setGUID(guid);
				comment.setStat(element.getChildText("Status"));
				final String comment_date = element.getChild("Date").getValue();
				// An empty Date element means no date; a value BCFDate cannot parse is printed and
				// skipped, so the comment keeps the date its constructor gave it.
				if ((comment_date == null) || comment_date.length() <= 0) {
					comment.setDate(null);
				} else {
					try {
						comment.setDate(BCFDate.parseIso8601Date(comment_date));
					} catch (final ParseException pex) {
						pex.printStackTrace();
					}
				}
				comment.setAuthor(element.getChildText("Author"));
				comment.setText(element.getChildText("Comment"));
				add(comment);
			}
		} catch (JDOMException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Constructor for a new empty comment list.
	 */
	public CommentSupport() {
		super(3);
	}

	public Comment addComment(Date date, String author, String text, String status, String vstat) {
		final Comment comment = new Comment(text, vstat);
		comment.setDate(date);
		comment.setAuthor(author);
		comment.setStat(status);
		add(comment);
		return comment;
	}

	/**
	 * Adds a comment in the correct position in time in the comment list.
	 *
	 * @param c
	 *        the comment to add.
	 * @return true, if the comment was added correctly.
	 */
	@Override
	public boolean add(Comment c) {
		if (c == null) {
			return false;
		}

		// The loop finds the existing comment with the greatest time strictly below pos and
		// inserts the new one at that index, shifting it right; with no match foundIdx stays
		// Integer.MAX_VALUE and the comment is appended. Because testPos starts at 0, only
		// existing times above zero can match. For times 10 and 20 at indexes 0 and 1 and a new
		// time of 15, index 0 holds the closest earlier time, so the new comment goes to index 0.
		final long pos = c.getTime();

		// sort comments by date
		int foundIdx = Integer.MAX_VALUE;
		long testPos = 0;

		for (int i = 0; i < size(); i++) {
			final long nextPos = get(i).getTime();
			if ((nextPos < pos) && ((pos - nextPos) < (pos - testPos))) {
				testPos = nextPos;
				foundIdx = i;
			}
		}

		if (foundIdx < size()) {
			super.add(foundIdx, c);
		} else {
			super.add(c);
		}

		return true;
	}

	private Element appendCommentElements(SafElement elementCommentList) {
		for (final Comment comment : this) {

			final SafElement elementComment = new SafElement("Comment");
			elementComment.setAttribute("Guid", comment.getGUID().toString());

			String vstat = comment.getVstat();
			// VerbalStatus is written only when set, and the parser then reads it back as null;
			// the other four children are written for every comment.
			if (vstat != null) {
				final SafElement elementVstat = new SafElement("VerbalStatus");
				elementVstat.addContent(vstat);
				elementComment.addContent(elementVstat);
			}

			final SafElement elementStatus = new SafElement("Status");
			elementStatus.addContent(comment.getStat());
			elementComment.addContent(elementStatus);

			final SafElement elementDate = new SafElement("Date");
			elementDate.addContent(BCFDate.getDateString(comment.getDate()));
			elementComment.addContent(elementDate);

			final SafElement elementAuthor = new SafElement("Author");
			elementAuthor.addContent(comment.getAuthor());
			elementComment.addContent(elementAuthor);

			final SafElement elementText = new SafElement("Comment");
			elementText.addContent(comment.getText());
			elementComment.addContent(elementText);

			elementCommentList.addContent(elementComment);
		}
		return elementCommentList;
	}

	public String convertToXML() {
		final Document doc = new Document();

		final SafElement commentListElement = new SafElement("Comments");
		doc.addContent(commentListElement);
		appendCommentElements(commentListElement);

		Format xmlFormat = Format.getPrettyFormat();
		// Pretty-printed with a US-ASCII encoding declaration; the leading XML declaration is what
		// lets the String constructor recognise this output.
		xmlFormat.setEncoding("US-ASCII");
		XMLOutputter xmlOutputter = new XMLOutputter(xmlFormat);
		return xmlOutputter.outputString(doc);
	}

	@Override
	public String toString() {
		return toString(true, true);
	}

	/**
	 * Comments whose toString is empty are skipped, so no blank lines appear; the rest are joined
	 * with newlines. When the system property allows it, a non-empty author-and-date string and ":
	 * " go before each text.
	 */
	public String toString(boolean showAuthor, boolean showDate) {
		StringBuilder sb = new StringBuilder();
		boolean firstLoop = true;

		for (final Comment comment : this) {
			final String commentText = comment.toString();
			if (commentText.length() > 0) {
				if (firstLoop) {
					firstLoop = false;
				} else {
					sb.append("\n");
				}

				if (isShowAuthorAndDate()) {
					final String authorAndDate =
							comment.getAuthorAndDate(showAuthor, showDate);
					if (authorAndDate.length() > 0) {
						sb.append(authorAndDate);
						sb.append(": ");
					}
				}
				sb.append(commentText);
			}
		}
		return sb.toString();
	}

	/**
	 * A GUID miss adds a copy that keeps the incoming GUID; a hit overwrites all five fields of
	 * the local comment, and with duplicate GUIDs the last match is the one updated.
	 */
	public void merge(CommentSupport info) {
		for (final Comment otherInfoComment : info) {
			UUID guid = otherInfoComment.getGUID();
			Comment oc = null;
			for (final Comment comment : this) {
				if (comment.getGUID().equals(guid)) {
					oc = comment;
				}
			}
			if (oc == null) {
				// add a new info
				addComment(otherInfoComment.getDate(),
						otherInfoComment.getAuthor(),
						otherInfoComment.getText(),
						otherInfoComment.getStat(),
						otherInfoComment.getVstat()).setGUID(otherInfoComment.getGUID().toString());
			} else {
				// update an existing info;
				for (int i = size() - 1; i >= 0; i--) {
					// Removal compares references, so only the matched object leaves the list; add
					// then re-places it by its new date.
					if (get(i) == oc) {
						remove(i);
						break;
					}
				}
				oc.setAuthor(otherInfoComment.getAuthor());
				oc.setText(otherInfoComment.getText());
				oc.setDate(otherInfoComment.getDate());
				oc.setStat(otherInfoComment.getStat());
				oc.setVstat(otherInfoComment.getVstat());
				// re-insert so the list stays ordered by date
				add(oc);
			}
		}
	}

	/**
	 * Scans the whole list rather than trusting its order; returns the first of equal oldest
	 * times, or null when empty.
	 */
	public Comment getOldestComment() {
		Comment c = null;
		for (final Comment comment : this) {
			if ((c == null) || (comment.getTime() < c.getTime())) {
				c = comment;
			}
		}
		return c;
	}

	public Comment getLatestComment() {
		Comment c = null;
		for (final Comment comment : this) {
			if ((c == null) || (comment.getTime() > c.getTime())) {
				c = comment;
			}
		}
		return c;
	}

	/**
	 * Null gives null; fractional seconds are cleared, and a DatatypeFactory failure is printed
	 * and also gives null.
	 */
	public static XMLGregorianCalendar dateToXMLGregorianCalendar(Date date) {
		XMLGregorianCalendar gcal = null;
		if (date != null) {
			GregorianCalendar gc = new GregorianCalendar();
			gc.setTime(date);
			try {
				gcal = DatatypeFactory.newInstance().newXMLGregorianCalendar(gc);
				gcal.setFractionalSecond(null); // to remove milliseconds
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return gcal;
	}

	/**
	 * Null input gives null, but a parse failure is printed and replaced by the current time.
	 */
	public static Date XMLGregorianCalendarToDate(XMLGregorianCalendar xmlgcal) {
		Date cal = null;
		if (xmlgcal != null) {
			try {
				cal = BCFDate.parseIso8601Date(xmlgcal.toString());
			} catch (Exception ex) {
				ex.printStackTrace();
				return new Date();
			}
		}
		return cal;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// ArrayList.equals already fails on null or on different elements in order; the class
		// check then rejects other List types holding equal comments.
		if (!super.equals(o)) {
			return false;
		}
		if (getClass() != o.getClass()) {
			return false;
		}
		CommentSupport that = (CommentSupport) o;
		if (this.size() != that.size()) {
			return false;
		}
		for (int i = 0; i < this.size(); i++) {
			if (!this.get(i).equals(that.get(i))) {
				return false;
			}
		}
		return true;

	}
}
