/*
 * Maps a small set of schema names to the names of a relation class, an ID attribute, two accessor
 * methods and an ID type, and returns "N/A" for any other schema. It also reads and writes
 * fragments of generated Java source kept in files on disk. Stub getters for derived attributes
 * are cached as .def files under ./Schema Dependencies/<SCHEMA>/<ENTITY>, and derive rules are
 * kept as .der files under APe/<SCHEMA>/<ENTITY>. hasDeriveFile, readDeriveAttributes and
 * writeDeriveAttributes share that second path scheme, and compareDeriveRule classifies stored
 * rule text against a new rule. Most file methods print or swallow exceptions and return whatever
 * text was gathered, which may be empty.
 */
package com.renlerex.ifc.express;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Vector;

public class SCHEMA_Dependencies {
	/**
	 * The path is relative to the working directory, so the cache location depends on where the
	 * program is launched.
	 */
	private static final String SDE = "." + File.separator + "Schema Dependencies" + File.separator;
	/**
	 * Holds the upper-cased schema name from the latest of the five name lookups.
	 */
	private String nameOfSchema = "";
	private String[] SchemaDepEntitiesList;

	public SCHEMA_Dependencies() {
	}

	/**
	 * Matching ignores case, so "ifc151" and "IFC151" give the same result. TC_PRODUCT_MODEL gets
	 * a TC_-prefixed class name, while the three IFC15x schemas get the plain one.
	 */
	public String getNameOfRelClass(String schemaName) {
		nameOfSchema = schemaName.toUpperCase();
		if (schemaName.equalsIgnoreCase("TC_PRODUCT_MODEL"))
			return "TC_IFCRELCONTAINS";
		if (schemaName.equalsIgnoreCase("IFC150FINAL") || schemaName.equalsIgnoreCase("IFC151")
				|| schemaName.equalsIgnoreCase("IFC151ADDENDUM1"))
			return "IFCRELCONTAINS";
		return "N/A";
	}

	public String getNameOfIDAttribute(String schemaName) {
		nameOfSchema = schemaName.toUpperCase();
		if (schemaName.equalsIgnoreCase("TC_PRODUCT_MODEL")
				|| schemaName.equalsIgnoreCase("IFC150FINAL") || schemaName.equalsIgnoreCase("IFC151")
				|| schemaName.equalsIgnoreCase("IFC151ADDENDUM1"))
			return "ProjectId";
		return "N/A";
	}

	public String getNameOfMethod_getRelatingObject(String schemaName) {
		nameOfSchema = schemaName.toUpperCase();
		if (schemaName.equalsIgnoreCase("TC_PRODUCT_MODEL") || schemaName.equalsIgnoreCase("IFC150FINAL")
				|| schemaName.equalsIgnoreCase("IFC151") || schemaName.equalsIgnoreCase("IFC151ADDENDUM1"))
			return "getRelatingObject";
		return "N/A";
	}

	public String getNameOfMethod_getRelatedObjects(String schemaName) {
		nameOfSchema = schemaName.toUpperCase();
		if (schemaName.equalsIgnoreCase("TC_PRODUCT_MODEL") || schemaName.equalsIgnoreCase("IFC150FINAL")
				|| schemaName.equalsIgnoreCase("IFC151") || schemaName.equalsIgnoreCase("IFC151ADDENDUM1"))
			return "getRelatedObjects";
		return "N/A";
	}

	public String getTypeIDAttribute(String schemaName) {
		nameOfSchema = schemaName.toUpperCase();
		if (schemaName.equalsIgnoreCase("TC_PRODUCT_MODEL"))
			return "TC_IFCPROJECTUNIQUEID";
		if (schemaName.equalsIgnoreCase("IFC150FINAL") || schemaName.equalsIgnoreCase("IFC151")
				|| schemaName.equalsIgnoreCase("IFC151ADDENDUM1"))
			return "IFCPROJECTUNIQUEID";
		return "N/A";
	}

	/**
	 * On the first request for an attribute it writes a five-line stub getter whose body returns
	 * null, saves it as <ATTRIBUTE>.def and returns the whole stub. Later calls return the stored
	 * body instead. For example, name "width" and type "real" give the signature "public REAL
	 * getWidth()", with only the first letter of the name raised.
	 */
	StringBuffer getDeriveString(String schemaName, String entityName, String deriveRule, String attributeType,
			String attributeName) {
		StringBuffer javaFile = new StringBuffer();
		File file = null;
		FileReader fileReader = null;
		BufferedReader bufferedReader = null;
		// The path has the form ./Schema Dependencies/IFC151/IFCWALL, with schema and entity
		// upper-cased.
		String directory = SCHEMA_Dependencies.SDE + schemaName.toUpperCase() + File.separator + entityName.toUpperCase();

		String filename = attributeName.toUpperCase() + ".def";
		try {
			file = new File(directory, filename);
			// Whether the file exists decides between generating and reusing, so an edited .def
			// file is kept even if the derive rule changes later.
			if (!file.isFile()) {
				File newDirectory = new File(directory);
				newDirectory.mkdirs();

				FileWriter writer = new FileWriter(file);

				String text = "  public " + attributeType.toUpperCase() + " get" + attributeName.toUpperCase().charAt(0)
						+ attributeName.substring(1) + "() {\n";
				text +=  "    // DERIVE: " + deriveRule + "\n";
				text += "    " + attributeType.toUpperCase() + " " + attributeName + " = null;\n";
				text += "    return " + attributeName + ";\n";
				text += "  }\n";
				writer.write(text);
				writer.close();

				javaFile.append(text);
			} else {
				// The lines are collected first because the trim below needs the total line count.
				Vector lines = new Vector();
				fileReader = new FileReader(file);
				bufferedReader = new BufferedReader(fileReader);
				while (bufferedReader.ready())
					lines.addElement(bufferedReader.readLine());
				bufferedReader.close();
				// skip the first line and the last two lines of the stored definition
				for (int i = 1; i < lines.size() - 2; i++) {
					javaFile.append((String) lines.elementAt(i) + "\n");
				}
			}
		} catch (Exception e) {
			System.out.println(e);
		}
		System.out.println("---------------");
		return javaFile;
	}

	/**
	 * Reads the file named APe in the working directory, if it is a regular file. readLine strips
	 * the line breaks and none are added back, so the lines are joined with nothing between them.
	 * A missing file or any exception yields an empty buffer.
	 */
	StringBuffer readSchemaDependentAttributes(String schemaName, String entityName) {
		StringBuffer javaString = new StringBuffer();
		String temp;
		String filename = new String("APe");
		File file = null;
		FileReader fileReader = null;
		BufferedReader bufferedReader = null;
		try {
			file = new File(filename);
			if (file.isFile()) {
				fileReader = new FileReader(file);
				bufferedReader = new BufferedReader(fileReader);
				while (bufferedReader.ready()) {
					temp = bufferedReader.readLine();
					javaString.append(temp);
				}
				bufferedReader.close();
			}
		} catch (Exception e) {
		}
		return javaString;
	}

	/**
	 * Concatenates each file in the temp directory whose name contains ".met" after its first
	 * character, each followed by a blank line. For example, "a.met" matches but ".met" does not.
	 * The order follows File.list.
	 */
	StringBuffer readSchemaDependentMethods(String schemaName, String entityName) {
		StringBuffer javaString = new StringBuffer();
		String temp;
		String directory = new String("temp");
		File filedir = null;
		File file = null;
		FileReader fileReader = null;
		BufferedReader bufferedReader = null;
		try {
			filedir = new File(directory);
			if (filedir.isDirectory()) {
				for (int i = 0; i < filedir.list().length; i++) {
					file = new File(directory, filedir.list()[i]);
					if (file.getName().lastIndexOf(".met") > 0) {
						fileReader = new FileReader(file);
						bufferedReader = new BufferedReader(fileReader);
						while (bufferedReader.ready()) {
							temp = bufferedReader.readLine();
							javaString.append(temp + "\n");
						}
						bufferedReader.close();
						javaString.append("\n");
					}
				}
			}
		} catch (Exception e) {
		}
		return javaString;
	}

	/**
	 * Returns the lines of the .der file, each ending in a newline. A missing file prints the
	 * exception and returns an empty buffer.
	 */
	StringBuffer readDeriveAttributes(String schemaName, String entityName, String attributeName, String attributeType,
			String deriveRule) {
		String temp;
		StringBuffer javaString = new StringBuffer();
		File file = null;
		FileReader fileReader = null;
		BufferedReader bufferedReader = null;

		String directory = "APe" + File.separator + schemaName.toUpperCase() + File.separator + entityName.toUpperCase();
		String filename = attributeName.toUpperCase() + ".der";
		try {
			file = new File(directory, filename);
			fileReader = new FileReader(file);
			bufferedReader = new BufferedReader(fileReader);
			while (bufferedReader.ready()) {
				temp = bufferedReader.readLine();
				javaString.append(temp + "\n");
			}
			bufferedReader.close();
		} catch (Exception e) {
			System.out.println("SCHEMA_Dependencies.readDeriveAttributes: " + e);
		}
		return javaString;
	}

	/**
	 * Replaces any existing file. It first writes a comment line naming the schema exactly as
	 * given, without upper-casing it, and then the derive text.
	 */
	void writeDeriveAttributes(String schemaName, String entityName, String attributeName, StringBuffer derive) {
		String directory = "APe" + File.separator + schemaName.toUpperCase() + File.separator + entityName.toUpperCase();
		String filename = attributeName.toUpperCase() + ".der";
		try {
			File newDirectory = new File(directory);
			newDirectory.mkdirs();
			File file = new File(directory, filename);
			FileWriter writer = new FileWriter(file);
			writer.write("  // origin " + schemaName + "\n");
			writer.write(derive.toString());
			writer.close();
		} catch (Exception e) {
			System.out.println("SCHEMA_Dependencies.writeDeriveAttributes: " + e);
		}
	}

	/**
	 * Uses the same path as readDeriveAttributes and writeDeriveAttributes, so a caller can check
	 * for the file before reading it.
	 */
	boolean hasDeriveFile(String schemaName, String entityName, String attributeName) {
		String directory = "APe" + File.separator + schemaName.toUpperCase() + File.separator + entityName.toUpperCase();
		String filename = attributeName.toUpperCase() + ".der";
		try {
			File file = new File(directory, filename);
			// The per-attribute .der file under the schema and entity directory is checked.
			if (!file.isFile())
				return false;
			return true;
		} catch (Exception e) {
			System.out.println("SCHEMA_Dependencies.hasDeriveFile: " + e);
		}
		return false;
	}

	// 0: rule unchanged, 1: rule differs, 2: contains a hand-written block
	int compareDeriveRule(String oldrule, String attributeName, String attributeType, String deriveRule) {
		String derStr = attributeName + " : " + attributeType + deriveRule;
		if (oldrule.equals(""))
			return 0;
		if (oldrule.indexOf("/*") != -1)
			return 2; //({BLOCK OF CODE})
		// An offset of 10 skips "// DERIVE " so the rest of that line up to its newline is
		// compared with "name : type" plus the rule.
		int markerPos = oldrule.indexOf("// DERIVE");
		if (markerPos == -1)
			return 1;
		// If the marker is on the last line with no newline, the comparison runs to the end of the
		// text. Math.min keeps the start from passing the end when that line is shorter than ten
		// characters.
		int lineEnd = oldrule.indexOf("\n", markerPos);
		if (lineEnd == -1)
			lineEnd = oldrule.length();
		if (oldrule.substring(Math.min(markerPos + 10, lineEnd), lineEnd)
						.equals(derStr))
			return 0;
		return 1;
	}

}
