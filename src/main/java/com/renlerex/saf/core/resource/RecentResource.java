package com.renlerex.saf.core.resource;

import com.renlerex.resource.Resource;
import com.renlerex.resource.ResourceFile;
import com.renlerex.resource.ResourceProvider;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.plugins.modelhandling.StatefulResource;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.File;
import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class to read, write and clear recent model resources. Preference
 * is used as a storage.
 * <p>
 * Recent resources are stored separately depending on a key.
 * There is also another type of recent resource: recently used directories.
 * Directories are handled the same way as files except that their key
 * gets the postfix "-dir".
 */
@ExtensionInterface
public final class RecentResource implements Comparable<RecentResource> {
    private final static Logger LOGGER
            = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    private static final Preferences PREFERENCES = Preferences.userNodeForPackage(RecentResource.class);
    private static final String
            PREFERENCE_VERSION_PREFIX = Application.PREFERENCE_VERSION;
    /**
     * Upper bound on slots per key. Entries live under the keys prefix + "0" to prefix + "29", and
     * reading, clearing and compaction all scan exactly this range.
     */
    private static final int MAX_RECENT_COUNT = 30;
    /**
     * Appended after the lowercased key by getPrefix. Changing it through setPrefixPostfix
     * redirects all later reads and writes to a different set of slots.
     */
    private static String keyPostfix = "-";
    private static boolean savingEnabled = true;

    private final long time;
    private final Resource resource;
    private final int priority;

    /**
     * Orders newest first by time alone and ignores priority. Use it where the latest entry must
     * win over an older entry with a higher priority.
     */
    public static final Comparator<RecentResource> TIME_COMPARATOR = new Comparator<RecentResource>() {
        public int compareByTime(RecentResource a, RecentResource b) {
            return -compareLongs(a.time, b.time);
        }

        @Override
        public int compare(RecentResource a, RecentResource b) {
            return compareByTime(a, b);
        }
    };

    private RecentResource(Resource resource, long time, int priority) {
        this.resource = resource;
        this.time = time;
        this.priority = priority;
    }

    public RecentResource(Resource resource, int priority) {
        this(resource, System.currentTimeMillis(), priority);
    }

    public Resource getResource() {
        return resource;
    }

    public long getTime() {
        return time;
    }

    public Date getDate() {
        return new Date(getTime());
    }

    public int getPriority() {
        return priority;
    }

    @Override
    public String toString() {
        return null != resource ? resource.toString() : "";
    }

    /**
     * Identity is the resource only; time and priority are ignored. This lets sets and indexOf
     * treat a refreshed entry as the same item as its stored copy.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((resource == null) ? 0 : resource.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        RecentResource other = (RecentResource)obj;
        if (resource == null) {
            if (other.resource != null)
                return false;
        } else if (!resource.equals(other.resource))
            return false;
        return true;
    }

    /**
     * Comparing instead of subtracting avoids overflow for widely separated timestamps.
     */
    private static int compareLongs(long a, long b) {
        return (a < b) ? -1 : (a == b) ? 0 : 1;
    }

    /**
     * Higher priority comes first, and within equal priority the newer time comes first. Slot 0 of
     * a stored list is therefore the first element in this order.
     */
    @Override
    public int compareTo(RecentResource obj) {
        if (null == obj) {
            return -1;
        } else {
            int prioriyRes = -compareLongs(priority, obj.priority);
            if (prioriyRes == 0) {
                return -compareLongs(this.time, obj.time);
            }
            return prioriyRes;
        }
    }

    /**
     * Set the postfix of the preference keys
     *
     * @param keyPostfix
     *            postfix to append
     */
    public static void setPrefixPostfix(String keyPostfix) {
        RecentResource.keyPostfix = keyPostfix;
    }

    /**
     * The key is lowercased, so keys differing only in case share slots. Example: key "IFC" with
     * the default postfix gives PREFERENCE_VERSION_PREFIX + "-ifc-", and its first slot is that
     * string + "0".
     */
    private static String getPrefix(String key) {
        return PREFERENCE_VERSION_PREFIX + "-" + key.toLowerCase() + keyPostfix;
    }

    /**
     * Searches resource list from user preferences and returns a list of all
     * stored resources.
     *
     * @param key
     *            key for the list
     * @return list of resources
     */
    public static List<Resource> getResources(String key) {
        List<RecentResource> recentResources = getRecentResources(key);
        List<Resource> res = new ArrayList<>(recentResources.size());
        for (int i = 0; i < recentResources.size(); i++) {
            res.add(recentResources.get(i).getResource());
        }

        return res;
    }

    /**
     * Append a list of recent directories. Files are ignored.
     *
     * @param key
     *            key for the recents
     * @param files
     *            list of files
     */
    public static void addRecentDirectories(String key, File... files) {
        addRecentDirectories(key, Arrays.asList(files));
    }

    /**
     * Append a list of recent directories. Files are ignored.
     *
     * @param key
     *            key for the recents
     * @param files
     *            list of files
     */
    public static void addRecentDirectories(String key, List<File> files) {
        // Directory lists use their own slots under key + "-dir", which keeps them apart from the
        // file list of the same key.
        key = key.toLowerCase() + "-dir";

        Set<RecentResource> resourceSet = new HashSet<>();
        // Each accepted directory gets a distinct time, one millisecond apart. A later directory
        // in the argument list is newer, so it sorts ahead because all of them have priority 0.
        long time = System.currentTimeMillis();
        for (File file : files) {
            if (file != null && file.isDirectory()) {
                RecentResource r = new RecentResource(new ResourceFile(file, key), time, 0);
                resourceSet.add(r);
                time++;
            }
        }

        storeRecent(key, resourceSet, true);
    }

    /**
     * Get list of recent resources
     *
     * @param key
     *            key for the recents
     * @return list of recent resources
     */
    public static List<RecentResource> getRecentResources(String key) {
        Set<RecentResource> resList = new HashSet<>();

        String prefix = getPrefix(key);

        // Reading stops at the first empty slot, so entries after a gap are never seen. For this
        // reason removeResources shifts entries down to keep the slots contiguous.
        for (int i = 0; i < MAX_RECENT_COUNT; i++) {
            String val = PREFERENCES.get(prefix + i, null);

            if (val == null) {
                break;
            }

            // A null result means a malformed entry or an unregistered provider. Such a slot is
            // skipped, but reading continues.
            RecentResource resource = parseResource(val, key);
            if (resource != null && !resList.contains(resource)) {
                resList.add(resource);
            }
        }

        List<RecentResource> returnResultList = new ArrayList<>(resList);
        // The result is in priority order, then newest first, whatever order the slots had.
        Collections.sort(returnResultList);

        return returnResultList;
    }

    /**
     * Get most recent file
     *
     * @param key
     *            key for the recents
     * @return most recent File
     */
    public static File getRecentFile(String key) {
        // The first ResourceFile is taken in priority order, so a newer file with a lower priority
        // does not win. Returns null when no file entry exists.
        File file = null;
        List<Resource> resources = getResources(key);
        for (Resource r : resources) {
            if (r instanceof ResourceFile) {
                file = ((ResourceFile) r).getFile();
                break;
            }
        }

        return file;
    }

    /**
     * Get most recent directory
     *
     * @param key
     *            key for the recents
     * @return the most recent directory
     */
    public static File getRecentDirectory(String key) {
        key = key.toLowerCase() + "-dir";
        File f = null;
        List<RecentResource> resources = getRecentResources(key);
        // This re-sorts by time only, so the most recently used directory is returned regardless
        // of priority.
        Collections.sort(resources, TIME_COMPARATOR);
        for (RecentResource r : resources) {
            Resource r2 = r.getResource();
            if (r2 instanceof ResourceFile) {
                f = ((ResourceFile) r2).getFile();
                break;
            }
        }
        return f;
    }

    /**
     * Get list of recently used directories
     *
     * @param key
     *            key for the recents
     * @return list of directories,
     */
    public static List<RecentResource> getRecentDirectories(String key) {
        key = key.toLowerCase() + "-dir";
        return getRecentResources(key);
    }

    /**
     * Appends new values to the preference list for recently used files,
     * existing values are updated to the newest order (newest values end up
     * first after this
     * method.
     *
     * @param key
     *            key for recents
     * @param priority
     *            priority for recents
     * @param resources
     *            resources to append to the list
     */
    public static void addRecentResources(String key, int priority, Resource... resources) {
        addRecentResources(key, priority, Arrays.asList(resources));
    }

    /**
     * Appends new values to the preference list for recently used files,
     * existing values are updated to the newest order (newest values end up
     * first
     * after this method.)
     *
     * @param key
     *            key for recents
     * @param priority
     *            priority for recents
     * @param files
     *            File's to append to the list
     */
    public static void addRecentFiles(String key, int priority, File... files) {
        List<Resource> resources = new ArrayList<>(files.length);
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            resources.add(new ResourceFile(file, key));
        }

        addRecentResources(key, priority, resources);
    }

    /**
     * Appends new values to the preference list for recently used files,
     * existing values are updated to the newest order (newest values end up
     * first
     * after this method.)
     *
     * @param key
     *            key for recents
     * @param priority
     *            priority for recents
     * @param newResources
     *            resources to append to the list
     */
    public static void addRecentResources(String key, int priority, Collection<Resource> newResources) {
        addRecentResources(key, priority, true, newResources, true);
    }

    /**
     * Appends new values to the preference list for recently used files,
     * existing values are updated to the newest order (newest values end up
     * first
     * after this method.)
     *
     * @param key
     *            key for recents
     * @param priority
     *            priority for recents
     * @param flushOtherPrio
     *            Should the priority from recents with this key be kept.
     * @param newResources
     *            resources to append to the list
     * @param updateDirs
     *            Should the recent directory from/to the files be added
     */
    public static void addRecentResources(String key, int priority, boolean flushOtherPrio, Collection<Resource> newResources, boolean updateDirs) {

        // Nothing is read or written for an empty collection.
        if (newResources.isEmpty()) {
            return;
        }

        Set<RecentResource> resourceSet = new HashSet<>();
        Set<RecentResource> dirSet = new HashSet<>();
        String dirKey = key.toLowerCase() + "-dir";
        // The time is incremented before each resource, so each one is unique and later ones are
        // newer. Example: three resources at time t get t+1, t+2 and t+3, and the last sorts first
        // at equal priority.
        long time = System.currentTimeMillis();
        // Previous priorities are read once, before anything is stored in this call. These lists
        // are non-null exactly when flushOtherPrio is true, which createWithPriority relies on.
        List<RecentResource> lastRecents = flushOtherPrio ? getRecentResources(key) : null;
        List<RecentResource> lastDirs = flushOtherPrio ? getRecentResources(dirKey) : null;
        for (Resource r : newResources) {
            time++;
            resourceSet.add(createWithPriority(priority, flushOtherPrio, time, lastRecents, r));
            if (updateDirs) {
                if (r instanceof ResourceFile) {
                    File file = ((ResourceFile)r).getFile();
                    if (file != null && !file.isDirectory()) {
                        File parent = file.getParentFile();
                        if (parent != null) {
                            // The parent directory is recorded with the same time as its file.
                            // Only non-directory files contribute a parent.
                            dirSet.add(createWithPriority(priority, flushOtherPrio, time, lastDirs, new ResourceFile(parent, dirKey)));
                        }
                    }
                }
            }
        }
        if (updateDirs) {
            storeRecent(dirKey, dirSet, flushOtherPrio);
        }
        storeRecent(key, resourceSet, flushOtherPrio);
    }

    /**
     * Create a RecentResource, which priority depends on if the last priority
     * for this resource should be kept
     *
     * @param priority
     *            The default priority
     * @param flushOtherPrio
     *            Keep priority of the recent Resource - if any
     * @param time
     *            creation time
     * @param lastRecents
     *            List of last recent resources
     * @param r
     *            Resource
     * @return the created recent resource
     */
    private static RecentResource createWithPriority(int priority, boolean flushOtherPrio,
            long time, List<RecentResource> lastRecents, Resource r) {
        RecentResource res = new RecentResource(r, time, priority);

        // An entry already stored for this resource keeps its old priority and only gets the new
        // time. Equality is by resource alone.
        if (flushOtherPrio) {
            int index = lastRecents.indexOf(res);
            // Keep old priority
            if (index != -1) {
                int prio = lastRecents.get(index).getPriority();
                res = new RecentResource(r, time, prio);
            }
        }
        return res;
    }

    /**
     * Removes all resources referred to by items for given key from the
     * preferences
     *
     * @param key
     *            key for the list
     */
    public static void clearRecent(String key) {
        // All 30 slots are removed, including any beyond a gap.
        key = getPrefix(key);

        for (int i = 0; i < MAX_RECENT_COUNT; i++) {
            String prefName = key + i;
            PREFERENCES.remove(prefName);
        }

        flushPreferences();
    }

    /**
     * Removes all directories referred to by items for given key from the
     * preferences
     *
     * @param key
     *            key for the list
     */
    public static void clearRecentDirectories(String key) {
        key = getPrefix(key.toLowerCase() + "-dir");

        for (int i = 0; i < MAX_RECENT_COUNT; i++) {
            String prefName = key + i;
            PREFERENCES.remove(prefName);
        }

        flushPreferences();
    }
    
    /**
     * A failed flush is logged and not rethrown. Callers cannot tell whether the change reached
     * the backing store.
     */
    private static void flushPreferences() {
        try {
            PREFERENCES.flush();
        } catch (BackingStoreException e) {
            LOGGER.error("BackingStoreException thrown when trying to flush changes to preferences.", e);
        }
    }

    /**
     * Removes all files associated with given key from the preferences
     *
     * @param key
     *            key for the list
     * @param resources
     *            resources to remove
     */
    public static void
            clearRecent(String key, Resource... resources) {
        removeResources(key, false, resources);
    }

    /**
     * Removes all directories associated with given key from the preferences
     *
     * @param key
     *            key for the list
     * @param directoryResources
     *            directories to remove
     */
    public static void clearRecentDirectories(String key, Resource... directoryResources) {
        removeResources(key, true, directoryResources);
    }

    /**
     * While disabled, storeRecent writes nothing. Clearing and removal still change the
     * preferences.
     */
    public static void setSavingEnabled(boolean b) {
        savingEnabled = b;
    }

    private static void removeResources(String key, boolean isDir, Resource... resources) {

        Set<Resource> toRemove = new HashSet<>();

        for (Resource r : resources) {
            toRemove.add(r);
        }

        String prefix = getPrefix(isDir ? key.toLowerCase() + "-dir" : key);

        // firstRemove is the lowest freed slot, and each kept entry after it moves down into that
        // slot. Example: with slots A,B,C,D, removing B puts C in slot 1 and D in slot 2, and slot
        // 3 ends up empty.
        int firstRemove = -1;

        for (int i = 0; i < MAX_RECENT_COUNT; i++) {
            String prefName = prefix + i;

            String val = PREFERENCES.get(prefName, null);
            if (val == null) {
                continue;
            }

            RecentResource resource = parseResource(val, key);
            // Matching is by Resource, so stored time and priority do not matter. Unparseable
            // entries are kept and shifted like others.
            if (resource != null && toRemove.contains(resource.getResource())) {
                PREFERENCES.remove(prefName);
                if (firstRemove == -1) {
                    firstRemove = i;
                }
            } else {
                // Shift the remaining entries down to close the gap
                if (firstRemove != -1) {
                    PREFERENCES.remove(prefName);
                    String newKey = prefix + firstRemove;
                    PREFERENCES.put(newKey, val);
                    firstRemove++;
                }
            }
        }

        flushPreferences();
    }

    private static void
            storeRecent(String key, Set<RecentResource> newResources, boolean flushOldValues) {
        if (!savingEnabled) {
            return;
        }
        // add old values
        for (RecentResource r : getRecentResources(key)) {
            if (!newResources.contains(r)) {
                newResources.add(r);
            }

        }

        List<RecentResource> resourceList = new ArrayList<>(newResources);
        // Sorting decides which 30 entries survive and puts the highest-priority, newest entry in
        // slot 0.
        Collections.sort(resourceList);
        int i = 0;

        String localKey = getPrefix(key);
        for (RecentResource res : resourceList) {
            if (i >= MAX_RECENT_COUNT) {
                break;
            }
            String toStore = res.serialize();
            PREFERENCES.put(localKey + i, toStore);
            i++;
        }

        flushPreferences();
    }

    /**
     * Stored as "time:priority:" followed by the resource string. Example: time 1000 and priority
     * 2 give "1000:2:" plus getString().
     */
    private String serialize() {
        StringBuilder sb = new StringBuilder();
        sb.append(getTime());
        sb.append(':');
        sb.append(priority);
        sb.append(':');
        sb.append(getResource().getString());
        return sb.toString();
    }

    public StatefulResource convertToStatefulResource() {
        // True only for a positive priority; zero and negative map to false.
        return new StatefulResource(resource, priority > 0);
    }

    private static RecentResource parseResource(String serializedValue, String key) {

        RecentResource parsedResource = null;

        try {
            // Only the first two colons are separators, so the resource string may itself contain
            // colons.
            int splitPos1 = serializedValue.indexOf(':');
            if (splitPos1 == -1) {
                return null;
            }
            int splitPos2 = serializedValue.indexOf(':', splitPos1 + 1);
            if (splitPos2 == -1) {
                return null;
            }

            String strTime = serializedValue.substring(0, splitPos1);
            String priorString = serializedValue.substring(splitPos1 + 1, splitPos2);
            String strRes = serializedValue.substring(splitPos2 + 1);

            Resource resource = Resource.parse(strRes);

            long time = Long.parseLong(strTime);
            int prio = Integer.parseInt(priorString);

            // An entry is dropped if its time is not positive, its resource does not parse, or its
            // provider is not registered. Parse exceptions also yield null.
            if (resource != null && time > 0 &&
                    ResourceProvider.getResourceProvider(resource.getResourceProviderName()) != null) {
                parsedResource = new RecentResource(resource, time, prio);
            }

        } catch (Exception e) {
            // Malformed entries are treated as missing
        }

        return parsedResource;
    }
}
