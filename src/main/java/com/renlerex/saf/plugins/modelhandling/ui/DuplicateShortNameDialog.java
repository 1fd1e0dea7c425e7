package com.renlerex.saf.plugins.modelhandling.ui;

import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.ui.OkCancelDialog;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

@ExtensionInterface
public abstract class DuplicateShortNameDialog
		extends OkCancelDialog {

	private static final long serialVersionUID = 1L;

	public DuplicateShortNameDialog(String title) {
		super(title);
	}

	/**
	 * @return Returns a reference to the parent component of the dialog.
	 */
	protected abstract JComponent getParentComponent();

	/**
	 * @return Returns a set with the duplicate short names.
	 */
	protected abstract Set<String> getDuplicateShortNames();

	/**
	 * Checks if the given string is one of the duplicate short names.
	 * @return True if the specified string is a duplicate short name.
	 */
	protected boolean isDuplicateShortName(String shortNameToCheck) {
		// getDuplicateShortNames must not return null.
		return getDuplicateShortNames().contains(shortNameToCheck);
	}

	/**
	 * @return Returns a map with the currently used short names. Each short
	 * name is associated with the list of Submodels having that short name.
	 */
	@SuppressWarnings("unchecked")
	protected HashMap<String, ArrayList<SModel>> getShortNamesInUse() {
		// Without a current model the returned map is empty.
		SModel model = ProductModelHandlingPlugin.getInstance().getCurrentModel();
		HashMap<String, ArrayList<SModel>> sMap = new HashMap<String, ArrayList<SModel>>();
		if (model != null) {
			Enumeration e = model.getEntities(SModel.class);
			SModel sm;
			while (e.hasMoreElements()) {
				sm = (SModel) e.nextElement();
				putToShortNameMap(sMap, sm.getShortName(), sm);
			}
		}
		return sMap;
	}

	/**
	 * Adds the specified short name to the short name map.
	 * @param sMap A short name map. The key is a short name. The value is a
	 * list of Submodels that has the short name as is short name.
	 * @param shortName A short name string.
	 */
	protected void putToShortNameMap(
			HashMap<String, ArrayList<SModel>> sMap,
			String shortName,
			SModel sm) {
		// The list is created on first use and stored only when a submodel is added, and a
		// submodel already listed is not added twice. E.g. two submodels with short name "A" give
		// "A" -> [first, second].
		ArrayList<SModel> list = sMap.get(shortName);
		if (list == null) {
			list = new ArrayList<SModel>(1);
		}
		if (!list.contains(sm)) {
			list.add(sm);
			sMap.put(shortName, list);
		}
	}

	/**
	 * Shows a message reporting the duplicate short names.
	 * @return Returns true if the user wants to continue and false otherwise.
	 */
	protected boolean showMessage(Collection<String> duplicateShortNames) {
		// 0 equals JOptionPane.OK_OPTION, so with no duplicates, or with no message text, this
		// returns true without asking the user.
		int selectedOption = 0;
		int duplicateCount = duplicateShortNames.size();
		if (duplicateCount > 0) {
			String key;
			String message = null;
			// A singular or a plural message, with the duplicate names passed to it.
			if (duplicateCount == 1) {
				key = "ModelDomainAndCategoryDialog.Duplicate.One";
			} else {
				key = "ModelDomainAndCategoryDialog.Duplicate.Multiple";
			}
			message = ProductModelHandlingPlugin.getInstance().
					getString(key, duplicateShortNames);
			if (message != null) {
				selectedOption = JOptionPane.showConfirmDialog(
						getParentComponent(), message, null,
						JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
			}
		}
		return (selectedOption == JOptionPane.OK_OPTION);
	}
}
