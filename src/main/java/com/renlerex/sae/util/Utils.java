package com.renlerex.sae.util;

import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.Session;
import com.renlerex.sae.res.SaeRes;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.saf.core.Application;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.event.MouseEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.swing.JOptionPane;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;


@ExtensionInterface
public class Utils {

	private static final Logger logger = LoggerFactory.getLogger(Utils.class);

	//-----------------------------------------------------------------------------------------------------------------
	// CONSTANTS AND STATIC FIELDS
	//-----------------------------------------------------------------------------------------------------------------

	public static final boolean isMac;
	public static final boolean isWindows;
	public static final boolean isLinux;
	public static final boolean isUnix;
	public static final boolean isJava6orBetter;
	public static final boolean is64BitVM;
	public static final boolean isHighSierraOrNewer;

	static {
		// A missing os.name leaves every platform flag false.
		String os = System.getProperty("os.name");
		isWindows = (os!=null ? os.startsWith("Windows") : false);
		isMac = (os!=null ? os.startsWith("Mac") : false);
		isLinux = (os!=null ? os.startsWith("Linux") : false);
		isUnix = (os!=null ? os.startsWith("Unix") : false);
		String javaVersion = System.getProperty("java.version");
		isJava6orBetter = javaVersion != null ? isVersionNumberGreaterThanOrEqual(javaVersion, "1.6") : false;
		String os_arch = System.getProperty("os.arch");
		is64BitVM = os_arch != null && os_arch.indexOf("64") != -1; //Valid values, amd64, x86_64, x64
		String os_version = System.getProperty("os.version");
		// Only macOS versions count: "10.13.6" gives true and "10.12" gives false.
		isHighSierraOrNewer = os_version != null ? isMac && isVersionNumberGreaterThanOrEqual(os_version, "10.13") : false;
	}

	static final Pattern urlPattern = Pattern.compile(
			"^(?:(?:(?:https?|ftp|file)://|www\\.|ftp\\.)[A-Z0-9+&@#/%?=~_|$!:,.;-]*[A-Z0-9+&@#/%=~_|$.-]|((?:mailto:)?[A-Z0-9._%+-]+@[A-Z0-9._%-]+\\.[A-Z]{2,6}))"
			, Pattern.CASE_INSENSITIVE);
	/**
	 * Each path segment must start with a separator, so "docs/a.txt" without a leading separator
	 * does not match. A doubled separator allows UNC paths.
	 */
	static final Pattern filePattern = Pattern.compile(
			"([\\p{L}]:)?(\\.){0,2}([/\\\\]{1,2}[^\\\\/:*?\"<>|\\r\\n]+)+([\\.]?[\\p{L}\\d]+)?"
			,Pattern.CASE_INSENSITIVE);

	/**
	 * Compares numeric parts split on '_', '.' or '-', with missing parts counting as zero. "1.6"
	 * equals "1.6.0", and "1.8.0_202" is at least "1.6". Any non-numeric part makes the result
	 * false.
	 */
	public static boolean isVersionNumberGreaterThanOrEqual(String s1, String s2) {
		int[] version1, version2;
		try {
			version1 = Stream.of(s1.split("_|\\.|-")).mapToInt(Integer::parseInt).toArray();
			version2 = Stream.of(s2.split("_|\\.|-")).mapToInt(Integer::parseInt).toArray();
		} catch (Exception e) {
			logger.warn("Invalid version number format in comparison.");
			return false;
		}
		// The loop runs to the longer length, and equal versions fall through to true.
		int minlen = Math.max(version1.length, version2.length);
		for (int i = 0; i < minlen; i++) {
			int v1 = i >= version1.length ? 0 : version1[i];
			int v2 = i >= version2.length ? 0 : version2[i];
			if (v1 > v2)
				return true;
			if (v1 < v2)
				return false;
		}
		return true;
	}

	/**
	 * Returns null when dateString cannot be parsed. DateFormat is not thread-safe, so dateFormat
	 * must not be shared between threads here.
	 */
	public static Calendar getCalander(String dateString, DateFormat dateFormat) {
		Calendar result = new GregorianCalendar();
		try {
			Date serverTime = dateFormat.parse(dateString);
			result.setTime(serverTime);
		} catch (ParseException e) {
			logger.debug("Parsing error.", e);
			result = null;
		}
		return result;
	}
	/**
	 * Checks if the string is a URL or an e-mail address.
	 *
	 * @param urlString
	 *            the string to check
	 */
	public static final boolean isUrl(String urlString) {
		// Null, empty and whitespace-only input gives false. The input is trimmed before matching.
		if (urlString!=null) {
			urlString = urlString.trim();
			if (!urlString.isEmpty()) {
				//Checks the url using regex
				synchronized (urlPattern) {
					return urlPattern.matcher(urlString).matches();
				}
			}
		}
		return false;
	}
	/**
	 * Checks if the string looks like a local file path.
	 *
	 * @param filePath
	 *            the string to check
	 */
	public static final boolean isFile(String filePath) {
		if (filePath!=null) {
			filePath = filePath.trim();
			if (!filePath.isEmpty()) {
				synchronized (filePattern) {
					return filePattern.matcher(filePath).matches();
				}
			}
		}
		return false;
	}

	/**
	 * Deletes the files in the given folder whose names match the given
	 * regular expression and which are older than the given age, except the
	 * listed files.
	 *
	 * @param srcPath
	 *            the folder to clean
	 * @param except_files
	 *            files that must not be deleted
	 */
	public static void cleanTempFiles(File srcPath, final String regex, long expireMillis, List<File> except_files) {
		// srcPath must not be null. listFiles returns null when srcPath is not a readable
		// directory.
		logger.info("Cleaning folder: {} to remove Renlerex's temporary files.", srcPath.getAbsolutePath());
		File[] list = srcPath.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.matches(regex);
			}
		});

		if (list != null) {//may be null
			long current = System.currentTimeMillis();
			for (File f : list){
				// The absolute difference also treats files dated more than expireMillis in the
				// future as expired. The exists check skips files removed since the listing.
				// except_files is matched with File.equals, so its entries need the same path form
				// as the listed children.
				if (Math.abs(current-f.lastModified()) >= expireMillis && f.exists() && !except_files.contains(f)){
					if (f.delete()){
						logger.debug("Deleted old temporary file: {}", f);
					}
				}
			}
		}
		logger.info("Done cleaning folder: {}", srcPath.getAbsolutePath());
	}

	/**
	 * Returns the relative path from the directory given as the second
	 * parameter to the filename, given as the first parameter. On Windows, if
	 * the file is on another drive or on a network path, the absolute path of
	 * the file is returned.
	 *
	 * @param fileName
	 *            a file
	 * @param directory
	 *            a folder
	 * @return a relative path from directory to fileName, or the absolute path of fileName
	 */
	public static String getRelativePath( File fileName, File directory ) {
		if (directory.isFile()) {
			directory = directory.getParentFile();
		}

		if (directory.equals(fileName)) {
			return ".";
		}

		if (isAncestorOf(directory, fileName)) {
			// For example, directory C:\a and file C:\a\b\c.txt give "b\c.txt".
			String relPath = fileName.getAbsolutePath().substring(directory.getAbsolutePath().length());
			if (relPath.startsWith(File.separator)) {
				relPath = relPath.substring(File.separator.length());
			}
			return relPath;
		} else if (Utils.isWindows) {
			// On Windows, check if only paths on different drives, on Unix, check the common "root"
			String toDriveStr = fileName.getAbsolutePath().substring(0, 2);
			String fromDriveStr = directory.getAbsolutePath().substring(0, 2);
			// A leading double separator marks a UNC path. Either that or a different drive letter
			// rules out a relative path. Drive letters are compared ignoring case.
			if (toDriveStr.equals(File.separator + File.separator) || !fromDriveStr.equalsIgnoreCase(toDriveStr)) {
				return fileName.getAbsolutePath();
			}
		}
		return Utils.buildRelativePath(fileName, directory);
	}

	/**
	 * Displays a error message.
	 *
	 * @param e
	 *            Exception that occurred
	 * @param title
	 *            Title of error dialog
	 * @param message
	 *            Error message to display
	 */
	public static void showErrorMessage(final Exception e, final String title, String message) {
		if (e != null) {
			message += "\n" + e.getMessage();
		}
		// Show friendly message to the user.
		JOptionPane.showMessageDialog(Application.getApplication().getFrame(), message, title, JOptionPane.ERROR_MESSAGE);
	}


	/**
	 * Adds "../" for each step up from directory until it reaches an ancestor of fileName. For
	 * example, directory /a/b/c and file /a/x/y.txt give "../../x/y.txt". The two paths must share
	 * a root.
	 */
	private static String buildRelativePath(File fileName, File directory){
		String ret = ".." + File.separator; // base case "../"
		File ancestor = directory.getParentFile();
		while ( !isAncestorOf(ancestor, fileName) ) { // find common ancestor of directory and fileName
			ret += ".." + File.separator;
			ancestor = ancestor.getParentFile();
		}
		String rightSide = fileName.getAbsolutePath().substring(ancestor.getAbsolutePath().length());
		if (rightSide.startsWith(File.separator)) {
			rightSide = rightSide.substring(File.separator.length());
		}
		ret += rightSide;
		return ret;
	}

	/**
	 * Resolves a path relative to the given directory. An absolute path is
	 * returned as such, "." returns the directory itself, and each leading
	 * ".." moves to the parent directory.
	 *
	 * @param fileName
	 *            a path, relative or absolute
	 * @param directory
	 *            a folder
	 * @return the file that the path points to
	 */
	public static File getAbsoluteFromRelativePath(String fileName, File directory) {
		File file = new File(fileName);
		if (file.isAbsolute()) {
			return file;
		} else if (".".equals(fileName)) {
			return directory;
		} else {
			// Each leading ".." drops three characters, either "../" or "..\". From /a/b/c,
			// "../../x" gives /a/x. Walking past the root leaves directory null, and the rest is
			// returned as a relative File.
			while ( directory != null && fileName.startsWith("..")) {
				directory = directory.getParentFile();
				fileName = fileName.substring(Math.min(3, fileName.length()));
			}
			return new File(directory,fileName);
		}
	}


	/**
	 * toFile is overwritten, and the copy runs in 1 KB chunks.
	 */
	public static void copyFile(File sourceFile, File toFile) throws IOException {
		byte[] buffer = new byte[1024];
		try (BufferedInputStream inputStr = new BufferedInputStream(new FileInputStream(sourceFile));
				BufferedOutputStream outputStr = new BufferedOutputStream(new FileOutputStream(toFile))) {
			int numOfBytesRead;
			while ((numOfBytesRead = inputStr.read(buffer)) > -1) {
				outputStr.write(buffer, 0, numOfBytesRead);
			}
			outputStr.flush();
			outputStr.close();
			inputStr.close();
		}
	}

	/**
	 * This method performs an inplace nth element selection.
	 *
	 * After this methods returns, the given array will have all the elements lesser than the nth
	 * element in the left and all the elements after that on the right as predicated by the given comparator.
	 * However, no information can be derived from the ordering inside the left or the right side of the desired
	 * element.
	 *
	 * This methods operates within the larger range starting at <i>start</i> and ending at <i>end</i>
	 * (virtually) irrespective of the section of the array that needs to be sorted.
	 *
	 * @param list An array of elements to be partitioned.
	 * @param start The first element's index of the range of the virtually embedded partial list to be partitioned.
	 *              For example if we want to partition the word "huge" in the string "xxxxhugexxx", our start would
	 *              be 4 and our end would be 8-1 = 7.
	 *
	 * @param nth The index of the element after which this method must partition the given list, with information
	 *            only flowing from each side to the other.
	 *
	 * @param end The last element's index of the range of the virtually embedded partial list to be partitioned.
	 *
	 *
	 * @param comparator A comparator which binds the list's elements together.
	 *
	 */
	public static final <T> void nthElement(T [] list, int start, int nth, int end, Comparator<T> comparator) {
		// Ranges are half-open in practice: partition samples list[end - 1] and insertionSort
		// stops before end, so end is one past the last element. Slices of three or fewer elements
		// go straight to insertion sort.
		while(end - start > 3) {
			int pivot = partition(list, start, end, comparator);
			// Partition leaves every element before pivot not greater than the pivot value and
			// every element from pivot on not less. Keeping the side that holds nth narrows the
			// range until it is small enough to sort.
			if(pivot <= nth) start = pivot;
			else end = pivot; // We do not use nth as desired since we want all the elements lesser than the nth in the left

		}
		insertionSort(list, start, end, comparator);
	}

	/** This method virtually partitions the given array slice based on the given comparator.
	 *
	 * @param list An array of elements to be partitioned. We only operate on the range start to end
	 * @param start The first element's index of the range of the virtually embedded partial list to be partitioned.
	 *              For example if we want to partition the word "huge" in the string "xxxxhugexxx", our start would
	 *              be 4 and our end would be 8-1 = 7.
	 *
	 * @param end The last element's index of the range of the virtually embedded partial list to be partitioned.
	 *
	 * @param comparator A comparator which binds the list's elements together.
	 */
	private static final <T> int partition(T [] list, int start, int end, Comparator<T> comparator) {
		// median of first, middle and last element is used as pivot
		T pivot = list[start + (end - start)/2];
		// The pivot is the median of the first, middle and last element. Because it is one of the
		// range's own values, both scans below stop inside the range.
		T l = list[start], h = list[end - 1];
		if(comparator.compare(pivot, l) < 0) {
			if(comparator.compare(l, h) < 0)
				pivot = l;
			else if(comparator.compare(pivot, h) < 0)
				pivot = h;
		}
		else {
			if(comparator.compare(h, l) < 0)
				pivot = l;
			else if(comparator.compare(h, pivot) < 0)
				pivot = h;
		}
		// Both scans pre-increment or pre-decrement, so start begins one before the range and end
		// at its exclusive bound. Elements equal to the pivot stop both scans and get swapped,
		// which keeps the split balanced when there are many duplicates.
		start--;
		terminate: while(true) {
			while(comparator.compare(list[++start], pivot) < 0)
				continue;
			while(comparator.compare(pivot, list[--end]) < 0)
				continue;
			if(start < end) {
				T temp = list[start];
				list[start] = list[end];
				list[end] = temp;
			}else break terminate;
		}
		return start;
	}

	/** This method performs an insertion sort on the given list (slice).
	 *
	 * @param list An array of elements to be partitioned.
	 * @param start The first element's index of the range of the virtually embedded partial list to be partitioned.
	 *              For example if we want to partition the word "huge" in the string "xxxxhugexxx", our start would
	 *              be 4 and our end would be 8-1 = 7.
	 *
	 * @param end The last element's index of the range of the virtually embedded partial list to be partitioned.
	 *
	 * @param comparator A comparator which binds the list's elements together.
	 */
	private static final <T> void insertionSort(T [] list, int start, int end, Comparator<T> comparator) {
		// This sorts indices start to end - 1. The check against start ends the shifting at the
		// slice boundary, so no sentinel element is needed.
		for (int i = start; ++i < end;) {
			T t = list[i];
			int j = i;
			T u = list[j-1];
			while(comparator.compare(t, u) < 0) {
				list[j] = u;
				if(start == j-1) {
					--j;
					break;
				}
				--j;
				u = list[j-1];
			}
			list[j] = t;
		}
	}


	public static String removeComments(String text, String commentStart, String commentEnd) {
		StringBuilder sb = new StringBuilder();
		int start = 0;
		int end = 0;

		if (text.indexOf(commentStart) == -1) {
			sb.append(text);
		} else {
			while (text.indexOf(commentStart, end) != -1) {
				start = text.indexOf(commentStart, end);

				// text before the comment is copied in chunks
				while ((start - end) > 3000) {
					// Copying in 3000-character pieces gives the same text as a single substring.
					sb.append(text.substring(end, end+3000));
					end += 3000;
				}
				// comment is NOT closed, either a missing end comment tag or a syntax error
				if (start < end) {
					StringBuilder err_sb = new StringBuilder();
					err_sb.append("Error: end of comment not found. Comment starts: "+text.substring(end, end+50));
					return err_sb.toString();
				} else {
					sb.append(text.substring(end, start));
				}

				// end points just past the closing marker, so the marker itself is dropped.
				int close = text.indexOf(commentEnd, start);
				if (close == -1) {
					return "Error: end of comment not found. Comment starts: "+text.substring(start, Math.min(start+50, text.length()));
				}
				end = (close + commentEnd.length());
			}
			sb.append(text.substring(end));
		}
		return sb.toString();
	}

	/**
	 * Comment markers inside strings delimited by strStart and strEnd are kept. Closing markers
	 * that fall inside strings are skipped.
	 */
	public static String removeComments(String text, String commentStart, String commentEnd, String strStart, String strEnd) {
		StringBuilder sb = new StringBuilder();
		boolean ignore = true;
		boolean end_str = false;
		boolean end_comment = false;
		int from = 0;
		int to = 0;
		int comment = 0;
		int str_start = 0;
		int str_end = 0;

		comment = text.indexOf(commentStart);
		if (comment != -1) {
			while (comment != -1) {
				while (str_end < comment && str_end != -1) {
					if (str_end == 0) {
						str_start = text.indexOf(strStart, 0);
					} else {
						str_start = text.indexOf(strStart, str_end + strEnd.length());
					}
					str_end = text.indexOf(strEnd, str_start + strStart.length());
				}
				// comment starts inside a string
				if (str_start < comment && comment < str_end) {
					to = comment + commentStart.length();
					ignore = false;
				} else {
					to = text.indexOf(commentEnd, comment + commentStart.length());
					end_comment = false;
					while (!end_comment) {
						if (to == -1) {
							// there is missing end of comment
							end_comment = true;
							to = comment;
						} else {
							// check if the end of this comment inside a string
							while (str_end < to && str_end != -1) {
								str_start = text.indexOf(strStart, str_end + strEnd.length());
								str_end = text.indexOf(strEnd, str_start + strStart.length());
							}
							// the end of this comment inside a string
							if (str_start < to && to < str_end) {
								to = text.indexOf(commentEnd, to + commentEnd.length());
							} else {
								// the end of this comment is outside string
								end_comment = true;
							}
						}
					}
				}
				if (ignore && end_comment) {
					sb.append(text.substring(from, comment));
					from = to + commentEnd.length();
				}
				comment = text.indexOf(commentStart, to + commentEnd.length());
				ignore = true;
			}
			sb.append(text.substring(from));
		} else {
			sb.append(text);
		}
		return sb.toString();
	}

	/**
	 * Searches the boot class path, the class path and the extension
	 * directories for a file with the given name.
	 *  @param filename
	 *            filename
	 */
	public static File getLibraryPath(String filename) {
		// Searches the boot class path, then the class path, then java.ext.dirs. File names are
		// compared ignoring case, and null is returned when nothing matches.
		// Java 9 and later have no boot class path property, so this finds nothing there.
		String[] bootPath = System.getProperty("sun.boot.class.path", "").split(File.pathSeparator);
		for (int i = 0; i < bootPath.length; i++) {
			File urlFile = new File(bootPath[i]);
			if (urlFile.getName().equalsIgnoreCase(filename)) {
				return urlFile;
			}
		}

		// 2nd try
		String cp = System.getProperty("java.class.path");
		String pathSeparator = System.getProperty("path.separator", ";");
		StringTokenizer st = new StringTokenizer(cp, pathSeparator);
		while (st.hasMoreElements()) {
			File file = new File(st.nextToken());
			if (file.getName().equalsIgnoreCase(filename)) {
				return file;
			}
		}

		String extDir = System.getProperty("java.ext.dirs");
		File result = new File(extDir, filename);
		if (result.exists()){
			return result;
		}

		return null;
	}

	public final static int WRITE_OK = 0;
	public final static int FILE_OPEN = 1;
	public final static int NO_WRITE_PERMISSION = 2;

	public static int checkFileWriteStatus(File file) {
		int fileWriteStatus = WRITE_OK;

		// A missing file counts as WRITE_OK. Append mode leaves an existing file's content
		// untouched. A FileNotFoundException on a writable file is taken as the file being held
		// open elsewhere.
		if (file.exists() && !file.canWrite()) {
			fileWriteStatus = NO_WRITE_PERMISSION;
		} else if (file.exists()) {
			FileOutputStream out = null;
			try {
				// check if file is open; append mode keeps the content
				out = new FileOutputStream(file, true);
				out.close();
			} catch (FileNotFoundException e) {
				fileWriteStatus = FILE_OPEN;
			} catch (IOException e) {

			}
		}
		return fileWriteStatus;
	}

	public static String replaceForbiddenCharsInFileName(String fileName) {
		// Each of \ / : ? " < > | becomes '_', and all other characters are kept.
		return fileName.replace('\\', '_')
				.replace('/', '_')
				.replace(':', '_')
				.replace('?', '_')
				.replace('"', '_')
				.replace('<', '_')
				.replace('>', '_')
				.replace('|', '_');
	}

	public static String shortenStringToMaxLength(String string, int maxlength) {
		if (string != null && string.length() > maxlength) {
			// The result is maxlength characters long when maxlength is 3 or more, e.g. "abcdefgh"
			// with 6 gives "abc...". Below 3 the result is just "...". Null is returned as is.
			return string.substring(0, Math.max(0, maxlength-3)) + "...";
		} else {
			return string;
		}
	}

	/**
	 * Sorting makes duplicates adjacent, so with appendItemAmounts each run collapses to "name
	 * (n)". The total collection size, not the number of distinct names, picks AND over LIST_AND.
	 * Null elements get the undefined-type text.
	 */
	public static String collectionToString(Collection<? extends Object> collection, boolean appendItemAmounts) {
		String[] arr = new String[collection.size()];
		int index = 0;
		for (Object o : collection) {
			String type;
			if (o instanceof IComponent) {
				type = ((IComponent)o).getDisplayName();
			} else if (o instanceof Class<?>) {
				type = SEntity.getLocalizedClassName((Class<?>)o);
			} else {
				type = o!=null ? o.toString() : SaeRes.getString("Utils.undefinedType");
			}
			arr[index++] = type;
		}
		Arrays.sort(arr);
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < arr.length; i++) {
			result.append(arr[i]);
			if (appendItemAmounts) {
				int amount = 1;
				for (int j = i+1; j<arr.length && arr[j].equals(arr[i]); j++) {
					amount++;
					i++;
				}
				if (amount>1) {
					result.append(" (")
					.append(amount)
					.append(")");
				}
			}
			if (i<arr.length-1) {
				String listAnd = collection.size() == 2 ? SaeRes.getString("Utils.AND") : SaeRes.getString("Utils.LIST_AND");
				result.append(i<arr.length-2 ? SaeRes.getString("Utils.listSeparator") : listAnd);
			}
		}
		return result.toString();
	}

	/**
	 * Neither stream is closed or flushed; the caller owns both.
	 */
	public static void copy(InputStream input, OutputStream output) throws IOException
	{
		byte[] buffer = new byte[1024];
		int count;
		while ((count = input.read(buffer)) != -1)
		{
			output.write(buffer, 0, count);
		}
	}

	/**
	 * Canonical forms resolve "." and "..". If canonicalization fails, the paths are compared as
	 * given. The search starts at candidate's parent, so a file is never its own ancestor.
	 */
	public static boolean isAncestorOf( File parent, File candidate ) {
		boolean ret = false;
		try {
			parent = parent.getCanonicalFile();
			candidate = candidate.getCanonicalFile();
		} catch (IOException e) {
			e.printStackTrace();
		}

		candidate = new File(candidate.getParentFile(),candidate.getName());
		File lastParent = candidate.getParentFile();
		while ( lastParent != null ) {
			if ( lastParent.equals(parent) ) {
				ret = true;
				break;
			}
			lastParent = lastParent.getParentFile();
		}
		return ret;
	}


	/**
	 * @param e
	 * @return <b>true</b> if the platform specific mouse modifier for
	 *         multi-selection is used, e.g., COMMAND on MACs or CTRL on Windows
	 */
	public static boolean isMultiSelectEvent(MouseEvent e) {
		if(isWindows) {
			return e.isControlDown();
		}
		// On a Mac, Meta must be the only extended modifier held, so Shift+Command does not count.
		// On Windows, Ctrl counts whatever else is held.
		if(isMac) {
			return (java.awt.event.InputEvent.META_DOWN_MASK == e.getModifiersEx());
		}
		return false;
	}

	/**
	 * Deletes the given file or folder with all its contents.
	 *
	 * @param input
	 *            the file or folder to delete
	 * @return <b>true</b> if everything was deleted
	 */
	public static boolean deleteRecursive(File input) {
		// the file must exist; the checked exception is thrown unchecked
		if (!input.exists()) {
			throw sneakyThrow(new FileNotFoundException(input.getAbsolutePath()));
		}
		boolean ret = true;
		if(input.isDirectory()){
			File []files = input.listFiles();
			if (files != null) {
				for (File f : files){
					if (f != null) {
						// Once one deletion fails, the short-circuit skips the remaining children.
						// The directory itself is then not deleted either.
						ret = ret && deleteRecursive(f);
					}
				}
			}
		}
		return ret && input.delete();
	}

	public static String getCurrentUser() {
		return com.renlerex.sae.redox.Session.getUserName();
	}

	/**
	 * Text after '@' is dropped, and each token between separators gives its initial, so
	 * "first.last@host" gives "FL". Consecutive separators yield no empty tokens. A result longer
	 * than five characters is cut to five plus "...".
	 */
	public static String createAbbreviation(String userAbbreviation) {
		String abbr = "";
		int maxLength = 5;
		StringBuilder sb = new StringBuilder();
		String abbreviation = userAbbreviation;

		if (StringUtils.contains(userAbbreviation, "@")){
			abbreviation = userAbbreviation.substring(0, userAbbreviation.indexOf("@"));
		}
		if (StringUtils.containsAny(abbreviation," -._")) {
			String[] tokens = StringUtils.split(abbreviation," -._");
			for (String token : tokens) {
				sb.append(token.substring(0, 1).toUpperCase());
			}
			abbr = sb.toString();
		}else{
			abbr = abbreviation;
		}
		if (abbr.length() > maxLength){
			abbr = abbr.substring(0, maxLength) + "...";
		}
		return abbr;
	}

	/**
	 * The cast to T is erased, so the original checked exception is thrown unchanged. The
	 * RuntimeException return type lets callers write "throw sneakyThrow(...)".
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	/**
	 * readResolve returns the shared instance, so a deserialized filter is the same object as
	 * ACCEPT_ALL_FILTER.
	 */
	private final static class AcceptAllFilter implements EntityFilterInterface{
		private static final long serialVersionUID = -1362602075839295880L;

		static final AcceptAllFilter instance = new AcceptAllFilter();

		@Override
		public final boolean accept( Entity o ) {
			return true;
		}

		Object readResolve() {
			return instance;
		}
	}

	public static final EntityFilterInterface ACCEPT_ALL_FILTER = AcceptAllFilter.instance;
}
