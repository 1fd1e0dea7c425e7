/*
 * Reads and writes BCF zip archives by choosing a version-specific agent. Import reads the
 * bcf.version entry through JAXB and maps its VersionId to a BCFVersion. It then hands the file,
 * the caller's factory and the caller's list to BCF2_0Agent or BCF2_1Agent. Export checks the
 * requested version and passes the stream to the same agents, with a null factory. Apart from its
 * logger, the class holds no state.
 */
package com.renlerex.bcf;

import com.renlerex.bcf.bcfv2.Version;
import com.renlerex.bcf.interfaces.BCFVersion;
import com.renlerex.bcf.interfaces.IBCFXMLReportable;
import com.renlerex.bcf.interfaces.IObjectFactory;
import com.renlerex.bcf.interfaces.IProjectExtension;
import com.renlerex.bcf.interfaces.UnsupportedVersionException;
import com.renlerex.bcf.v2.BCF2_0Agent;
import com.renlerex.bcf.v2_1.BCF2_1Agent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BCFAgent {

	private static final Logger LOG = LoggerFactory.getLogger(BCFAgent.class);
	
	public BCFAgent() {
		
	}
	
	public void importBCF(IObjectFactory factory, File f, IProjectExtension iProjectExtension, List<IBCFXMLReportable> iBCFXMLReportableList) throws IOException, UnsupportedVersionException  
	{
		// Null paths, directories and absent files end the import silently: nothing is added to
		// the list and nothing is thrown.
		if (f == null || !f.isFile()) {
			return;
		}
		
		String version = getBCFVersion(f);
		// fromString returns null for null, empty or unknown text such as "3.0", so the contains
		// check below rejects any unknown version.
		BCFVersion bcfVersion = BCFVersion.fromString(version);

		// An empty version means the zip had no bcf.version entry or that entry failed to parse;
		// both cases are reported as version 1.0.
		if (version == null || version.isEmpty()) {
			throw new UnsupportedVersionException("BCF version 1.0 not supported");
		} else if (!Arrays.asList(BCFVersion.values()).contains(bcfVersion)) {
			throw new UnsupportedVersionException("BCF version " + version + " not supported");
		}
		
		LOG.info("Importing " + f.getName());
		
		// A new agent is built for each call, carrying the matched version and the caller's
		// factory; a version neither agent lists falls through and nothing is imported.
		if(BCF2_0Agent.supportedVersions.contains(bcfVersion) ) {
			new BCF2_0Agent(bcfVersion, factory).importBCF(f, iProjectExtension, iBCFXMLReportableList);
		} else if (BCF2_1Agent.supportedVersions.contains(bcfVersion)) {
			new BCF2_1Agent(bcfVersion, factory).importBCF(f, iProjectExtension, iBCFXMLReportableList);
		}
	}
	

	public void exportBCF(BCFVersion BCFVersion, File f,  IProjectExtension iProjectExtension, IBCFXMLReportable[] iBCFXMLReportableList) throws IOException, UnsupportedVersionException 
	{
		LOG.info("Exporting " + f.getName());
		// The FileOutputStream creates or truncates the file before the version is checked, and
		// try-with-resources closes it even when export throws.
		try (FileOutputStream fos = new FileOutputStream(f)) {
			exportBCF(BCFVersion, fos, iProjectExtension, iBCFXMLReportableList);
		}
	}
	
	public void exportBCF(BCFVersion BCFVersion, OutputStream os,  IProjectExtension iProjectExtension, IBCFXMLReportable[] iBCFXMLReportableList) throws IOException, UnsupportedVersionException 
	{
		// The parameter shares the enum's name, so values() and v2_0 are static accesses through
		// the variable; a null argument reaches contains(null), which is false, and is reported as
		// unsupported rather than as a NullPointerException.
		if (!Arrays.asList(BCFVersion.values()).contains(BCFVersion)) {
			throw new UnsupportedVersionException("BCF version " + BCFVersion + " not supported");
		}
		
		if (BCFVersion.v2_0.equals(BCFVersion)) {
			new BCF2_0Agent(BCFVersion, null).exportBCF(os, iProjectExtension, iBCFXMLReportableList);
		} else if (BCFVersion.v2_1.equals(BCFVersion)) {
			new BCF2_1Agent(BCFVersion, null).exportBCF(os, iProjectExtension, iBCFXMLReportableList);
		}
	}
	
	private String getBCFVersion(File f) throws ZipException, IOException {
		// get bcf version from zip
		ZipFile zipFile = new ZipFile(f);
		// ZipFile.getInputStream returns null when no entry has this name, and version then stays
		// empty.
		InputStream zipStream = zipFile.getInputStream(new ZipEntry("bcf.version"));
		String version = "";
		Version ver;
		if (zipStream != null) {
			ver = (Version)unmarshal(zipStream, Version.class);
			if(ver != null) {
				version = ver.getVersionId();
			}
		}
		zipFile.close();
		return version;
	}
	
	/**
	 * Logs any JAXB or StAX error at info level and returns null instead of throwing, so an
	 * unreadable version entry looks like no version.
	 */
	private Object unmarshal(InputStream zipStream, Class<?> type) {
		try {
			JAXBContext jaxbContext = JAXBContext.newInstance(type);
			Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
			// DTDs and external entities are disabled for the imported file
			XMLInputFactory xmlInputFactory = XMLInputFactory.newFactory();
			xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			XMLStreamReader xmlStreamReader = xmlInputFactory.createXMLStreamReader(zipStream);
			return jaxbUnmarshaller.unmarshal(xmlStreamReader);
		} catch (JAXBException | XMLStreamException e) {
			LOG.info(e.getMessage(), e);
			return null;
		}
	}
}
