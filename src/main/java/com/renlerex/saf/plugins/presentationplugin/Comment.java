package com.renlerex.saf.plugins.presentationplugin;

import com.renlerex.sae.util.Utils;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;
import java.util.Objects;
import java.util.UUID;

/**
 * One comment of an issue: text, verbal status and status, author and date, with a GUID that
 * identifies it across BCF exchanges.
 */
@ExtensionInterface
public class Comment implements Serializable, Comparable<Comment> {

    private static final long serialVersionUID = 1L;

    private UUID guid = UUID.randomUUID();

    private String text;

    private String stat = "";

    private String vstat;

    private Date date = new Date();

    private String author = Utils.getCurrentUser();

    private Date modifiedDate;

    private String modifiedAuthor;

    /** The index of the viewpoint the comment was listed under; -1 when not listed. */
    private transient int vpIndex = -1;

    public Comment(String text) {
        this.text = text;
    }

    public Comment(String text, String vstat) {
        this(text);
        this.vstat = vstat;
    }

    /**
     * Copies a comment; the copy gets a new GUID unless keepGUID is set.
     */
    public Comment(Comment other, boolean keepGUID) {
        this(other.text, other.vstat);
        if (keepGUID) {
            guid = other.guid;
        }
        stat = other.stat;
        date = other.date;
        author = other.author;
        modifiedDate = other.modifiedDate;
        modifiedAuthor = other.modifiedAuthor;
    }

    public UUID getGUID() {
        return guid;
    }

    public void setGUID(String guid) {
        this.guid = UUID.fromString(guid);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getStat() {
        return stat;
    }

    public void setStat(String stat) {
        this.stat = stat;
    }

    public String getVstat() {
        return vstat;
    }

    public void setVstat(String vstat) {
        this.vstat = vstat;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * The date in milliseconds, 0 for a comment without date.
     */
    public long getTime() {
        return date == null ? 0 : date.getTime();
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(Date modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public String getModifiedAuthor() {
        return modifiedAuthor;
    }

    public void setModifiedAuthor(String modifiedAuthor) {
        this.modifiedAuthor = modifiedAuthor;
    }

    /**
     * Marks the comment as written now by the current user, after its text was edited.
     */
    public void updateDateAndAuthor() {
        date = new Date();
        author = Utils.getCurrentUser();
    }

    public int getVpIndex() {
        return vpIndex;
    }

    public void setVpIndex(int vpIndex) {
        this.vpIndex = vpIndex;
    }

    /**
     * "author, date" as far as asked for and known; empty when neither is shown.
     */
    public String getAuthorAndDate(boolean showAuthor, boolean showDate) {
        StringBuilder sb = new StringBuilder();
        if (showAuthor && author != null && !author.isEmpty()) {
            sb.append(author);
        }
        if (showDate && date != null) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(date));
        }
        return sb.toString();
    }

    /**
     * Newer comments first, as {@link CommentSupport} keeps them.
     */
    @Override
    public int compareTo(Comment other) {
        return Long.compare(other.getTime(), getTime());
    }

    @Override
    public String toString() {
        return text == null ? "" : text;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Comment that = (Comment) o;
        return guid.equals(that.guid) && Objects.equals(text, that.text) && Objects.equals(stat, that.stat)
                && Objects.equals(vstat, that.vstat) && getTime() == that.getTime()
                && Objects.equals(author, that.author);
    }

    @Override
    public int hashCode() {
        return guid.hashCode();
    }
}
