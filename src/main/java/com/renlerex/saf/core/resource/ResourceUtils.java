package com.renlerex.saf.core.resource;

import com.renlerex.resource.Resource;
import com.renlerex.resource.ResourceFile;
import com.renlerex.sae.util.FileTypeFilter;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;


@ExtensionInterface
public class ResourceUtils {

    /**
     * Retrieves a user friendly string presentation for the given resource.
     * The resource name is stripped from the location, and the provider
     * name is put in front of the location unless the provider is "Files".
     *
     * @param resource
     *            to be rendered
     * @return user friendly string for the resource
     */
    public static String getPrettyLocation(Resource resource) {
        return getPrettyLocation(resource, true, false);
    }

    /**
     * Retrieves a user friendly string presentation for the given resource.
     *
     * @param resource
     *            to be displayed nicer
     * @param includeProviderName
     *            decides if the provider name is included or not. Provider name
     *            is never included for the "Files" provider
     * @param keepResourceName
     *            decides if the resource name is displayed or not.
     * @return user friendly string for given resource.
     */
    public static String getPrettyLocation(Resource resource,
            boolean includeProviderName,
            boolean keepResourceName) {
        if (null == resource) {
            return "";
        }
        String resName = resource.getName();
        String resourceLoc = resource.getLocation();
        String resourceProviderName = resource.getResourceProviderName();

        String result;

        // Strip the resource name from the end of the location
        if (resourceLoc == null || resourceLoc.length() == 0) {
            result = "";
        } else {
            // The full location is kept when the name is wanted, when the location does not end
            // with the name, or when it is no longer than the name. The last case means the result
            // is never emptied. Example: location "/models/a.ifc" with name "a.ifc" gives
            // "/models/".
            if (keepResourceName || !resourceLoc.endsWith(resName)
                    || resourceLoc.length() <= resName.length()) {
                result = resourceLoc;
            } else {
                result = resourceLoc.substring(0,
                        resourceLoc.length() - resName.length());
            }
        }

        // Include provider name for providers other than files

        if (includeProviderName && resourceProviderName != null && !"Files".equals(resourceProviderName)) {
            // Example: provider "Cloud" with "/models/" gives "[Cloud]/models/".
            result = "[" + resourceProviderName + "]" + result;
        }
        return result;
    }

    /**
     * Get name of the parent folder + resource name only, not the full path.
     * If the path is 'x:\foo\bar' and the resource is 'test.txt', the result
     * would be 'bar\test.txt'
     *
     * @param resource
     *            resource to inspect
     * @param path
     *            path of the parent folder
     * @return parent folder + resource name
     */
    public static String getParentFolderOnly(Resource resource, String path) {
        String parentFolder;
        if (path == null || path.length() == 0) {
            parentFolder = "";
        } else {
            // Only the last path segment is used. An empty or null path leaves just the separator
            // followed by the resource name.
            File parentFile = new File(path);
            parentFolder = parentFile.getName();
        }

        return parentFolder + File.separatorChar + resource.getName();
    }

    /**
     * Retrieve name from resource. Name is the actual filename without extension.
     *
     * @param resource
     *            to retrieve name from. If resource is null, empty string is used.
     * @return filename without extension. If none found, name without changes is returned
     */
    public static String getNameFromResource(Resource resource) {

        if (null != resource) {

            String resName = resource.getName();

            // Get the extension from filename
            int extIndex = resName.lastIndexOf('.');

            return (-1 != extIndex) ? resName.substring(0, extIndex) : resName;
        } else {
            return "";
        }
    }

    /**
     * Get file extension from resource
     *
     * @param resource
     *            to retrieve extension from
     * @return extension, or empty string if none found
     */
    public static String getExtensionFromResource(Resource resource) {
        // Unlike getNameFromResource, this dereferences the resource directly, so it must not be
        // null.
        String resName = resource.getName();

        // Get the extension from filename
        int extIndex = resName.lastIndexOf('.');
        // A trailing dot counts as no extension, so "model." gives "".
        if (-1 != extIndex && extIndex < resName.length() - 1) {
            return resName.substring(extIndex + 1);

        } else {
            return "";
        }
    }

    /**
     * IOExceptions from opening, reading or writing reach the caller unchecked, without being
     * declared.
     */
    public static void writeToFile(Resource resource, File file) throws IOException {
        // Copy file
        byte[] buf = new byte[1024];
        int len;
        try (BufferedInputStream in = new BufferedInputStream(resource.getInputStream());
                BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {

            // read returns -1 only at end of stream. Any positive count is copied exactly, so a partly
            // filled buffer is handled.
            while ((len = in.read(buf)) > -1) {
                out.write(buf, 0, len);
            }
            out.flush();
            out.close();
            in.close();
        }
    }

    public static List<Resource> getResources(File directory, FileTypeFilter filter,
            String providerName, boolean sorted) {
        List<Resource> resources = new ArrayList<>();

        // listFiles returns null when the path is not a readable directory, and that case yields
        // an empty list.
        File[] files = directory.listFiles(filter);
        if (files != null && files.length > 0) {
            // Files are sorted by path. When sorted is false, the result is this order reversed,
            // not unordered.
            Arrays.sort(files);
            for (File file : files) {
                // Directories are excluded even if the filter accepts them.
                if (!file.isDirectory()) {
                    resources.add(new ResourceFile(file, providerName));
                }
            }
            if (!sorted) {
                Collections.reverse(resources);
            }
        }

        return resources;
    }
}
