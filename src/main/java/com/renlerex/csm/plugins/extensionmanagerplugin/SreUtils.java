/*
 * Helpers that save and load an SRE as JSON and fill an SRE's resource lists from a Role. The JSON
 * methods read and write an SRE through its fields only, and the file variants wrap the stream
 * variants. populateResourcesFromRole takes each resource vector from the SRE and adds to it in
 * place: first the role itself, then its classifications, ITOs, rulesets and layout files, and
 * last the templates named by the role's ITO settings. It then sets every vector back on the SRE
 * and calls updateLinks. Added entries are marked selected, tagged with the role's file when it
 * has one, and the vector is sorted after each batch.
 */
package com.renlerex.csm.plugins.extensionmanagerplugin;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.renlerex.resource.Resource;
import com.renlerex.resource.ResourceFile;
import com.renlerex.sae.redox.Model;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.ui.ResourceType;
import com.renlerex.saf.plugins.itoplugin.data.ItoSettings;
import com.renlerex.saf.plugins.modelhandling.StatefulResource;
import com.renlerex.saf.plugins.roleplugin.Role;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.util.Collections;
import java.util.List;

import javax.swing.JOptionPane;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ExtensionInterface
public final class SreUtils {
	/**
	 * Shared by the sorts in setRolesAsSreResource and addToSreResource, which order entries by
	 * name.
	 */
	private static final ResourceFileNameComparator resourceNameComparator = ResourceFileNameComparator.INSTANCE;
	private static final Logger logger = LoggerFactory.getLogger(SreUtils.class);
	
	private SreUtils() {}
	
	/**
	 * A new mapper is built on each call, so no mapper state is shared between calls. Only fields
	 * are read and written; getters, setters and creators are ignored. Unknown JSON properties are
	 * skipped rather than failing, so a file holding extra fields still loads.
	 */
	private static ObjectMapper createJsonMapper() {
		ObjectMapper mapper = new ObjectMapper();
		mapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
		mapper.setVisibility(PropertyAccessor.GETTER, JsonAutoDetect.Visibility.NONE);
		mapper.setVisibility(PropertyAccessor.IS_GETTER, JsonAutoDetect.Visibility.NONE);
		mapper.setVisibility(PropertyAccessor.SETTER, JsonAutoDetect.Visibility.NONE);
		mapper.setVisibility(PropertyAccessor.CREATOR, JsonAutoDetect.Visibility.NONE);
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		return mapper;
	}
	
	/**
	 * FileOutputStream truncates an existing file, and try-with-resources closes the stream even
	 * when writing throws.
	 */
	public static void writeSreToFile(File file, SRE sre) throws IOException {
		try (BufferedOutputStream stream = new BufferedOutputStream(new FileOutputStream(file))) {
			writeSreToStream(stream, sre);
		}
	}
	
	/**
	 * SneakyThrows lets Jackson's checked IOException escape without a throws clause, so callers
	 * get it at runtime without the compiler asking them to handle it.
	 */
	@SneakyThrows
	public static void writeSreToStream(OutputStream stream, SRE sre) {
		ObjectMapper mapper = createJsonMapper();
		mapper.writerWithDefaultPrettyPrinter().writeValue(stream, sre);
	}
	
	public static SRE readSreFromFile(File file) throws IOException {
		try (BufferedInputStream stream = new BufferedInputStream(new FileInputStream(file))) {
			return readSreFromStream(stream);
		}
	}

	@SneakyThrows
	public static SRE readSreFromStream(InputStream stream) {
		ObjectMapper mapper = createJsonMapper();
		return mapper.readValue(stream, SRE.class);
	}

	/**
	 * The template step must come after the ITOs are known, because it opens each of this role's
	 * ITOs. updateLinks runs only after every vector has been set back on the SRE.
	 */
	public static void populateResourcesFromRole(Role role, SRE sre) {
		SreResourceVector roles = sre.getRoles();
		SreResourceVector classifications = sre.getClassifications();
		SreResourceVector itos = sre.getItos();
		SreResourceVector rulesets = sre.getRulesets();
		SreResourceVector itoTemplates = sre.getItoTemplates();
		SreResourceVector defaultLayoutFiles = sre.getDefaultLayoutFiles();
		
		List<StatefulResource> roleClassifications = role.getClassifications(true);
		List<StatefulResource> roleItos = role.getItos(true);
		List<StatefulResource> roleRulesets = role.getRulesets(true);
		List<StatefulResource> roleLayoutFiles = role.getDefaultLayoutFile(true);
		
		setRolesAsSreResource(role, roles);
		addToSreResource(role, classifications, roleClassifications, ResourceType.Classification);
		addToSreResource(role, itos, roleItos, ResourceType.InformationTakeoff);
		addToSreResource(role, rulesets, roleRulesets, ResourceType.Ruleset);
		addToSreResource(role, defaultLayoutFiles, roleLayoutFiles, ResourceType.LayoutSets);
		// This is passed the role's own ITO list, not the SRE's vector, so it adds only templates
		// from this role's ITOs.
		setItoTemplatesFromItos(role, roleItos, itoTemplates);
		
		sre.setRoles(roles);
		sre.setClassifications(classifications);
		sre.setItos(itos);
		sre.setRulesets(rulesets);
		sre.setItoTemplates(itoTemplates);
		sre.setDefaultLayoutFiles(defaultLayoutFiles);
		sre.updateLinks();
	}
	
	/**
	 * Nothing removes duplicates here, so adding the same role twice leaves two entries.
	 */
	public static void setRolesAsSreResource(Role role, SreResourceVector sreResourceVector) {
		Resource roleResource = role.getRoleResource();
		SreResource sreResource = new SreResource(roleResource);
		sreResource.setType(ResourceType.Role);
		sreResource.setSelected(true);
		sreResourceVector.add(sreResource);
		Collections.sort(sreResourceVector, resourceNameComparator);
	}
	
	/**
	 * Deduplication runs after all the new entries are appended. An entry already in the vector
	 * sits at a lower index, so it wins over a new copy with the same name, and the new copy's
	 * source role is lost with it.
	 */
	public static void addToSreResource(Role role, SreResourceVector sreResourceVector, List<StatefulResource> resourceList,
			ResourceType resourceType) {
		File roleFile = getRoleFile(role);
		for (StatefulResource resource : resourceList) {
			SreResource sreResource = new SreResource(resource.getResource());
			sreResource.setType(resourceType);
			if (roleFile != null) {
				sreResource.addSourceRole(roleFile);
			}
			sreResource.setSelected(true);
			sreResourceVector.add(sreResource);
		}
		removeDuplicateResources(sreResourceVector);
		Collections.sort(sreResourceVector, resourceNameComparator);
	}
	
	/**
	 * Names are compared ignoring case. For each pair found, the entry at the outer index i stays
	 * and the one at j is removed. Example: A, a, B gives a match at i=0, j=1, so "a" is removed
	 * and A, B are left. An entry whose name is null never matches.
	 */
	public static void removeDuplicateResources(SreResourceVector sreResourceVector) {
		if (sreResourceVector.size() > 0) {
			for (int i = 0; i < sreResourceVector.size(); i++) {
				for (int j = 0; j < sreResourceVector.size(); j++) {
					if (i != j) {
						String firstName = sreResourceVector.elementAt(i).getName();
						String secondName = sreResourceVector.elementAt(j).getName();
						if (firstName != null && firstName.equalsIgnoreCase(secondName)) {
							sreResourceVector.removeElementAt(j);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Returns null when the role has no resource or its resource is not file-backed, so callers
	 * skip the source-role tag.
	 */
	public static File getRoleFile(Role role) {
		Resource roleResource = role.getRoleResource();
		File roleFile = null;
		if (roleResource instanceof ResourceFile) {
			roleFile = ((ResourceFile) roleResource).getFile();
		}
		return roleFile;
	}

	/**
	 * Each ITO is opened as a model and cast to ItoSettings. Its template resource, if any,
	 * becomes an InformationTakeoffTemplate entry. The entry is added only when SreResource's
	 * equals finds no equal entry already in the vector.
	 */
	public static void setItoTemplatesFromItos(Role role, List<StatefulResource> itos, SreResourceVector itoTemplates) {
		File roleFile = getRoleFile(role);
		for (StatefulResource resource : itos) {
			Resource itoResource = resource.getResource();
			try {
				ItoSettings itoSettings = (ItoSettings) Model.openModel(itoResource);
				if (itoSettings != null) {
					Resource templateResource = itoSettings.getTemplateResource();
					if (templateResource != null) {
						SreResource templateSreResource = new SreResource(templateResource);
						templateSreResource.setType(ResourceType.InformationTakeoffTemplate);
						if (templateSreResource != null && !itoTemplates.contains(templateSreResource)) {
							templateSreResource.setSelected(true);
							if (roleFile != null) {
								templateSreResource.addSourceRole(roleFile);
							}
							templateSreResource.setType(ResourceType.InformationTakeoffTemplate);
							itoTemplates.add(templateSreResource);
						}
						// Unlike the other vectors, templates are sorted in natural order. The
						// sort runs for every ITO that has a template, whether or not an entry was
						// added.
						Collections.sort(itoTemplates);
					}
				}
			} catch (StreamCorruptedException e) {
				logger.error("Stream Corrupted. Error in reading Resource.", e);
			} catch (FileNotFoundException e) {
				logger.error("Resource is not found.", e);
			} catch (ClassNotFoundException e) {
				logger.error("Class is not found.", e);
			} catch (IOException e) {
				logger.error("Error in reading resource.", e);
			}
		}
	}

	/**
	 * Both arguments are shown as given, not looked up as keys. The message is followed on a new
	 * line by the exception text, which reads "null" when the exception has no message. The dialog
	 * is parented to the application frame.
	 */
	public static void showErrorMessage(Exception e, String titleKey, String messageKey) {
		String errorMessage = messageKey + "\n" + e.getMessage();
		JOptionPane.showMessageDialog(Application.getApplication().getFrame(), errorMessage,
				titleKey, JOptionPane.ERROR_MESSAGE);
	}
}
