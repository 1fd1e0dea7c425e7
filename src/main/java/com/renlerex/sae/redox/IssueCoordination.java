package com.renlerex.sae.redox;

import com.renlerex.sae.greenox.IssueViewpoint;
import com.renlerex.sae.res.SaeRes;
import com.renlerex.sae.util.Utils;
import com.renlerex.saf.plugins.presentationplugin.Comment;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Coordination information of an issue.
 */
@ExtensionInterface
public final class IssueCoordination
    implements Serializable
{

    private static final long serialVersionUID = -1180270868696574132L;

    /**
     * List of possible resolutions
     */
    public enum Resolution
    {
        /**
         * OPEN issues are the default for new issues.
         */
        OPEN,
        ASSIGNED,
        RESOLVED,
        CLOSED;

        /**
         * Localized name for displaying.
         */
        private final String localizedName = SaeRes.getString("Slide.Resolution." + name());

        @Override
        public String toString()
        {
            // Returns the localized name, so the text stored by getResolution and listed by
            // getDefaultResolutions depends on the active locale, not on the constant name.
            return localizedName;
        }
    }

    /**
     * Localized names of the standard resolution types, sorted.
     */
    private static final String[] defaultResolutions = new String[Resolution.values().length];

    // Initialize possible resolution types
    static {
        int i = 0;
        for (Resolution res : Resolution.values()) {
            defaultResolutions[i++] = res.toString();
        }
        // Sorted by localized text, so the array order need not match declaration order and can
        // change with the locale.
        Arrays.sort(defaultResolutions);
    }

    /**
     * List of persons responsible for resolving the issue, sorted by name.
     */
    private Vector<String> responsibilities = null;

    /**
     * Description of how the issue was resolved
     */
    private String resolution = null;

    /**
     * Creation time in epoch milliseconds; 0 means unset, and getDate then returns null.
     */
    private long timeStamp = 0;

    private String author = Utils.getCurrentUser();

    private String title = "";

    private String modifiedBy = null;

    /**
     * Last modification time in epoch milliseconds; getModifiedDate never reports it earlier than
     * timeStamp.
     */
    private long modDate = 0;

    private String description = "";

    private String priority = null;

    private String refLink = null;

    private String topicType = null;

    private HashSet<String> labels = null;

    private ArrayList<DocReference> docReference = null;

    private Date dueDate;

    private String stage;

    /**
     * Copies every field of other into this object. Afterwards responsibilities is never null,
     * while labels and docReference stay null if they were null in other. The lists and set are
     * new containers, but dueDate is the same Date instance.
     */
    public void set(IssueCoordination other)
    {

        if (other.author == null || other.author.isEmpty()) {
            author = Utils.getCurrentUser();
        } else {
            author = other.author;
        }

        modifiedBy = other.modifiedBy;
        timeStamp = other.timeStamp;
        // Runs before the modDate fallback below, which reuses this value; e.g. other with both
        // times 0 yields timeStamp = modDate = now.
        if (timeStamp == 0) {
            timeStamp = System.currentTimeMillis();
        }

        modDate = other.modDate;
        if (modDate == 0) {
            modDate = timeStamp;
        }

        resolution = other.resolution;

        if (other.responsibilities != null) {
            responsibilities = new Vector<>(other.responsibilities);
        } else {
            responsibilities = new Vector<>();
        }

        title = other.title;
        description = other.description;
        priority = other.priority;
        refLink = other.refLink;
        topicType = other.topicType;
        labels = other.labels != null ? new HashSet<>(other.labels) : null;
        docReference = other.docReference != null ? new ArrayList<>(other.docReference) : null;
        stage = other.stage;
        dueDate = other.dueDate;
    }

    /**
     * Must cover exactly the fields compared in equals. The lazy getters (getDescription,
     * getResolution, getTopicType, getLabels, getDocReference) store defaults in place of null, so
     * calling them can change this hash and equality with another instance.
     */
    @Override
    public int hashCode()
    {

        final int prime = 31;
        int result = 1;
        result = prime * result + ((author == null) ? 0 : author.hashCode());
        result = prime * result + ((description == null) ? 0 : description.hashCode());
        result = prime * result + ((docReference == null) ? 0 : docReference.hashCode());
        result = prime * result + ((labels == null) ? 0 : labels.hashCode());
        result = prime * result + (int) (modDate ^ (modDate >>> 32));
        result = prime * result + ((modifiedBy == null) ? 0 : modifiedBy.hashCode());
        result = prime * result + ((priority == null) ? 0 : priority.hashCode());
        result = prime * result + ((refLink == null) ? 0 : refLink.hashCode());
        result = prime * result + ((resolution == null) ? 0 : resolution.hashCode());
        result = prime * result + ((responsibilities == null) ? 0 : responsibilities.hashCode());
        result = prime * result + (int) (timeStamp ^ (timeStamp >>> 32));
        result = prime * result + ((title == null) ? 0 : title.hashCode());
        result = prime * result + ((topicType == null) ? 0 : topicType.hashCode());
        result = prime * result + ((stage == null) ? 0 : stage.hashCode());
        result = prime * result + ((dueDate == null) ? 0 : dueDate.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {

        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        IssueCoordination other = (IssueCoordination) obj;
        if (author == null) {
            if (other.author != null) {
                return false;
            }
        } else if (!author.equals(other.author)) {
            return false;
        }
        if (description == null) {
            if (other.description != null) {
                return false;
            }
        } else if (!description.equals(other.description)) {
            return false;
        }
        if (docReference == null) {
            if (other.docReference != null) {
                return false;
            }
        } else if (!docReference.equals(other.docReference)) {
            return false;
        }
        if (labels == null) {
            if (other.labels != null) {
                return false;
            }
        } else if (!labels.equals(other.labels)) {
            return false;
        }
        if (modDate != other.modDate) {
            return false;
        }
        if (modifiedBy == null) {
            if (other.modifiedBy != null) {
                return false;
            }
        } else if (!modifiedBy.equals(other.modifiedBy)) {
            return false;
        }
        if (priority == null) {
            if (other.priority != null) {
                return false;
            }
        } else if (!priority.equals(other.priority)) {
            return false;
        }
        if (refLink == null) {
            if (other.refLink != null) {
                return false;
            }
        } else if (!refLink.equals(other.refLink)) {
            return false;
        }
        if (resolution == null) {
            if (other.resolution != null) {
                return false;
            }
        } else if (!resolution.equals(other.resolution)) {
            return false;
        }
        if (responsibilities == null) {
            if (other.responsibilities != null) {
                return false;
            }
        } else if (!responsibilities.equals(other.responsibilities)) {
            return false;
        }
        if (timeStamp != other.timeStamp) {
            return false;
        }
        if (title == null) {
            if (other.title != null) {
                return false;
            }
        } else if (!title.equals(other.title)) {
            return false;
        }
        if (stage == null) {
            if (other.stage != null) {
                return false;
            }
        } else if (!stage.equals(other.stage)) {
            return false;
        }
        if (dueDate == null) {
            if (other.dueDate != null) {
                return false;
            }
        } else if (!dueDate.equals(other.dueDate)) {
            return false;
        }
        if (topicType == null) {
            if (other.topicType != null) {
                return false;
            }
        } else if (!topicType.equals(other.topicType)) {
            return false;
        }
        return true;
    }

    /**
     * Constructs a new issue coordination information package with the given creation date. If the
     * date is not positive, the current time is used instead.
     *
     * @param inDate Original creation date
     */
    public IssueCoordination(Date inDate)
    {
        // inDate must not be null.
        timeStamp = inDate.getTime();
        if ((timeStamp == 0) || (timeStamp < 0L)) {
            timeStamp = System.currentTimeMillis();
        }

        // Modification time is the current time, not inDate, so a past creation date gives a later
        // modified date.
        modDate = System.currentTimeMillis();

        // Field initializers run before this body, so this is the current user.
        modifiedBy = author;
    }

    /**
     * Constructor to create a new issue with default values.
     */
    public IssueCoordination()
    {
        timeStamp = System.currentTimeMillis();

        modDate = timeStamp;

        // new issue
        modifiedBy = author;
    }

    /**
     * Copy constructor. A missing creation date is filled in with the current time.
     *
     * @param inOther The package to copy
     */
    public IssueCoordination(IssueCoordination inOther)
    {
        set(inOther);
    }

    /**
     * Times and authors come from the oldest and latest comments. With no comment, or a comment
     * without a date, the matching time stays 0 and getDate returns null. In that case author
     * keeps the current user and modifiedBy stays null.
     */
    public IssueCoordination(IssueViewpoint v)
    {
        Comment firstC = v.getComments().getOldestComment();
        if (firstC != null) {
            timeStamp = firstC.getDate() == null ? 0 : firstC.getDate().getTime();
            author = firstC.getAuthor();
        }
        Comment lastC = v.getComments().getLatestComment();
        if (lastC != null) {
            modDate = lastC.getDate() == null ? 0 : lastC.getDate().getTime();
            modifiedBy = lastC.getAuthor();
        }
    }

    /**
     * Gets the name of the author last modifying the issue.
     *
     * @return Modifying author, displayName.
     */
    public String getModifiedAuthor()
    {
        return modifiedBy;
    }

    /**
     * Sets the last author modifying the issue
     *
     * @param inString Modifying author, displayName.
     */
    public void setModifiedAuthor(String inString)
    {
        modifiedBy = inString;
    }

    /**
     * Gets last modified date (or found date, if never changed) for this issue.
     *
     * @return Last modified date
     */
    public Date getModifiedDate()
    {
        // Stores the clamped value as well; e.g. timeStamp 5000 and modDate 0 return 5000 and
        // leave modDate at 5000.
        modDate = Math.max(modDate, timeStamp); // Make sure mod date is correct if changed
        return new Date(modDate);
    }

    /**
     * Sets modified date for this issue.
     *
     * @param inDate Modified date
     */
    public void setModifiedDate(Date inDate)
    {
        // A null date is ignored and the previous value kept.
        if (inDate != null) {
            modDate = inDate.getTime();
        }
    }

    /**
     * @return Default list of resolution types
     */
    public static String[] getDefaultResolutions()
    {
        // The shared static array is returned; changes made by a caller are seen by every later
        // caller.
        return defaultResolutions;
    }

    /**
     * Gets the issue resolution
     *
     * @return Resolution of the issue
     */
    public String getResolution()
    {
        // A null resolution is replaced by the localized OPEN name and stored, so later reads and
        // equals see that string.
        if (resolution == null) {
            resolution = Resolution.OPEN.toString();
        }
        return resolution;
    }

    /**
     * Sets the issue resolution
     *
     * @param inString Resolution string
     */
    public void setResolution(String inString)
    {
        // Only trimmed; null is stored as null and a blank string becomes "".
        if (inString != null) {
            inString = inString.trim();
        }
        resolution = inString;
    }

    /**
     * Gets unmodifiable list of persons responsible for resolving the issue.
     *
     * @return Assigned persons, displayName. Cannot be null.
     */
    public List<String> getResponsibilities()
    {
        // The wrapper is a read-only view, so later calls to setResponsibilities show through it.
        List<String> retVal;
        if (responsibilities == null) {
            retVal = Collections.emptyList();
        } else {
            retVal = Collections.unmodifiableList(responsibilities);
        }
        return retVal;
    }

    /**
     * Sets list of responsible persons.
     *
     * @param inList Assigned persons, may be null
     */
    public void setResponsibilities(List<String> inList)
    {
        // A null list leaves an empty, non-null list. Entries are sorted in natural String order
        // and duplicates kept; a null entry makes the sort throw.
        if (responsibilities == null) {
            responsibilities = new Vector<>(inList != null ? inList.size() : 3);
        }
        responsibilities.clear();
        if (inList != null) {
            responsibilities.addAll(inList);
            Collections.sort(responsibilities);
        }
    }

    /**
     * @return Author of the issue
     */
    public String getAuthor()
    {
        return author;
    }

    /**
     * Sets the author of the the issue
     *
     * @param inAuthor Name
     */
    public void setAuthor(String inAuthor)
    {
        author = inAuthor;
    }

    /**
     * Return the created Date for the issue. May return null if not set.
     *
     * @return Created date or null
     */
    public Date getDate()
    {
        // Negative timestamps still give a Date; only 0 maps to null.
        return timeStamp == 0 ? null : new Date(timeStamp);
    }

    /**
     * Sets timestamp for created date
     *
     * @param inTimeStamp Timestamp for created date.
     */
    public void setTimeStamp(long inTimeStamp)
    {
        timeStamp = inTimeStamp;
    }

    /**
     * @return The timestamp of created date
     */
    public long getTimeStamp()
    {
        return timeStamp;
    }

    /**
     * Makes sure issue title is not null after deserialization.
     */
    private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        // The stream may hold a null title; getTitle and setTitle otherwise never give null.
        if (title == null) {
            title = ""; // Guard against null pointer exceptions
        }
    }

    /**
     * @return Issue title
     */
    public String getTitle()
    {
        return title;
    }

    /**
     * Sets issue title
     *
     * @param inString Title as a string
     */
    public void setTitle(String inString)
    {
        if (inString == null) {
            inString = ""; // Never set to null
        }
        title = inString;
    }

    /**
     * @return Description of the issue
     */
    public String getDescription()
    {
        if (description == null) {
            description = "";
        }
        return description;
    }

    /**
     * Sets description of the issue
     *
     * @param inString Related text
     */
    public void setDescription(String inString)
    {
        description = inString;
    }

    /**
     * @return Priority of the issue
     */
    public String getPriority()
    {
        return priority;
    }

    /**
     * Sets priority of the issue
     *
     * @param inString Priority
     */
    public void setPriority(String inString)
    {
        priority = inString;
    }

    /**
     * @return Reference link of the issue
     */
    public String getReferenceLink()
    {
        return refLink;
    }

    /**
     * Sets reference link of the issue
     *
     * @param inString Reference link
     */
    public void setReferenceLink(String inString)
    {
        refLink = inString;
    }

    /**
     * @return Topic type of the issue
     */
    public String getTopicType()
    {
        // "Error" is stored as the default, so equals sees it after this call.
        if (topicType == null) {
            topicType = "Error";
        }
        return topicType;
    }

    /**
     * Sets topic type of the issue
     *
     * @param inString topic type
     */
    public void setTopicType(String inString)
    {
        topicType = inString;
    }

    /**
     * @return Assignees, separated with ", "
     */
    public String getAssignee()
    {
        // List.toString gives "[a, b]"; stripping the brackets leaves "a, b", and an empty list
        // gives "".
        String str = getResponsibilities().toString();
        return str.substring(1, str.length() - 1);
    }

    /**
     * Sets assignees
     *
     * @param inString String containing all assignees, separated with ","
     */
    public void setAssignee(String inString)
    {
        // Null leaves the assignees unchanged. Tokens are trimmed and empty ones dropped, so " b,
        // ,a" becomes [a, b]. A name containing a comma cannot survive a round trip through
        // getAssignee.
        if (inString != null) {
            ArrayList<String> assignees = new ArrayList<>(3);
            StringTokenizer st = new StringTokenizer(inString, ",");
            while (st.hasMoreElements()) {
                String token = ((String) st.nextElement()).trim();
                if (token != null && !token.isEmpty()) {
                    assignees.add(token);
                }
            }
            setResponsibilities(assignees);
        }
    }

    /**
     * Returns the live set; changes made through it change this issue.
     */
    public HashSet<String> getLabels()
    {
        if (labels == null) {
            labels = new HashSet<>();
        }
        return labels;
    }

    /**
     * Keeps the given set itself; null is allowed and later replaced by an empty set in getLabels.
     */
    public void setLabels(HashSet<String> labels)
    {
        this.labels = labels;
    }

    /**
     * Returns the live list; changes made through it change this issue.
     */
    public ArrayList<DocReference> getDocReference()
    {
        if (docReference == null) {
            docReference = new ArrayList<>();
        }
        return docReference;
    }

    public Date getDueDate()
    {
        return dueDate;
    }

    public void setDueDate(Date dueDate)
    {
        this.dueDate = dueDate;
    }

    public String getStage()
    {
        return stage;
    }

    /**
     * Only trimmed; a blank string is stored as "".
     */
    public void setStage(String inString)
    {
        if (inString != null) {
            inString = inString.trim();
        }
        stage = inString;
    }
}
