package com.renlerex.bcf.interfaces;

import java.util.List;

/**
 * The values a project allows for the topic fields.
 */
public interface IExtensions {
	List<String> getTopicTypes();

	List<String> getTopicStatuses();

	List<String> getTopicLabels();

	List<String> getSnippetTypes();

	List<String> getPriorities();

	List<String> getUserIdTypes();

	List<String> getStages();
}
