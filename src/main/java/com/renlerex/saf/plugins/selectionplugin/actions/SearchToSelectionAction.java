/*
 * Selects model elements and spaces whose display name or identification values match a wildcard
 * query. performAction asks for the query in an OK/Cancel dialog, remembers it, and calls search.
 * search runs on a SwingWorker and passes every SElement and SSpace of the current model through
 * EntitySearchFilter while reporting progress. It then replaces or extends the selection and shows
 * the first hit in the component viewer. EntitySearchFilter turns each space-separated word into a
 * pair of regex patterns and accepts an entity only when every word matches something about it.
 */
package com.renlerex.saf.plugins.selectionplugin.actions;

import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SElement;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.ui.OkCancelDialog;
import com.renlerex.sae.ui.SwingWorker;
import com.renlerex.sae.ui.Ui;
import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.PerspectiveStatus;
import com.renlerex.saf.core.SearchInterface;
import com.renlerex.saf.core.ViewPanel;
import com.renlerex.saf.plugins.componentviewerplugin.ComponentViewerPlugin;
import com.renlerex.saf.plugins.componentviewerplugin.ui.IdentificationType;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.selectionplugin.SelectionPlugin;
import com.renlerex.sai.pmi.IObject;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

@ExtensionInterface
public class SearchToSelectionAction extends AbstractSafAction implements SearchInterface
{
	private static final long serialVersionUID = 1L;

	/**
	 * Prefills the next search dialog; only queries that passed the length check are stored here.
	 */
	private String lastSearch = "";
	private final class SearchDialog extends OkCancelDialog
	{
		private static final long serialVersionUID = 1L;

		private final JTextField searchField = new JTextField();

		private SearchDialog(String lastSearch)
		{
			super((String) SearchToSelectionAction.this.getValue(SHORT_DESCRIPTION));
			searchField.setText(lastSearch);
			initialize();
		}

		@Override
		protected JComponent getCustomComponent()
		{
			JPanel p = new JPanel(new BorderLayout());
			p.add(searchField, BorderLayout.NORTH);
			p.add(new JLabel(), BorderLayout.CENTER);
			return p;
		}
	}

	private static class EntitySearchFilter implements EntityFilterInterface
	{
		private static final long serialVersionUID = 1L;

		/**
		 * Rewrites a wildcard word into a regex: regex metacharacters are escaped, * becomes .*
		 * and ? becomes any single character. The backslash entry runs first so the escapes added
		 * by later entries are not doubled. The dot is escaped before * and ? are rewritten, so
		 * the dots those two introduce stay wildcards.
		 */
		private static String[][] patternReplacements =
			{
				{"\\\\", "\\\\\\\\"},
				{"\\[", "\\\\["},
				{"\\]", "\\\\]"},
				{"\\.", "\\\\."},
				{"\\,", "\\\\,"},
				{"\\(", "\\\\("},
				{"\\)", "\\\\)"},
				{"\\+", "\\\\+"},
				{"\\{", "\\\\{"},
				{"\\}", "\\\\}"},
				{"\\|", "\\\\|"},
				{"\\$", "\\\\\\$"},
				{"\\^", "\\\\\\^"},
				{"\\*", ".*"},
				{"\\?", "."},};

		/**
		 * Both arrays hold the same regex for each word, compiled case-sensitive here and
		 * case-insensitive in patterns; index i belongs to words[i].
		 */
		private final Pattern[] casePatterns;
		private final Pattern[] patterns;
		private final String[] words;

		private EntitySearchFilter(String[] words)
		{
			this.words = words;

			casePatterns = new Pattern[words.length];
			patterns = new Pattern[words.length];
			for (int i = 0; i < casePatterns.length; i++) {
				// The added stars make matches(), which must cover the whole string, act as a
				// substring test. For example, the word ab*c becomes .*ab.*c.* and matches
				// xabyycz.
				String s = "*" + words[i] + "*";
				for (int j = 0; j < patternReplacements.length; j++) {
					s = s.replaceAll(patternReplacements[j][0], patternReplacements[j][1]);
				}
				patterns[i] = Pattern.compile(s, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
				casePatterns[i] = Pattern.compile(s);
			}
		}

		public boolean accept(Entity entity)
		{
			// An entity with no identification types is never accepted, whatever the words are.
			IdentificationType[] types = IdentificationType.getTypes(entity);
			if (types != null) {

				// Words combine with AND: each word must match the display name or one
				// identification value, and the first unmatched word rejects the entity. With no
				// words the loop is skipped and the entity is accepted.
				for (int i = 0; i < patterns.length; i++) {

					boolean ok = patterns[i].matcher(entity.getDisplayName()).matches();
					for (int j = 0; (j < types.length) && !ok; j++) {
						try {
							String s = types[j].getStringValue(entity);
							if ((s != null) && (s.length() > 0)) {

								if ((types[j] == IdentificationType.GUID)
									|| (types[j] == IdentificationType.BAT_ID)) {

									// GUID and BAT_ID values are compared case-sensitively. They
									// are compared only when the word is longer than five
									// characters or exactly as long as the value, so a
									// three-letter word never matches inside a ten-character id.
									if ((words[i].length() > 5)
										|| (words[i].length() == s.length())) {
										ok = casePatterns[i].matcher(s).matches();
									}
								}
								else {
									ok = patterns[i].matcher(s).matches();
								}
							}
						}
						catch (Exception e) {
							// A failing value lookup counts as no match for that type; the
							// remaining types are still tried.
							e.printStackTrace();
						}
					}
					if (!ok) {
						return false;
					}
				}
				return true;
			}
			return false;
		}
	}

	public SearchToSelectionAction()
	{
		super("SearchToSelectionAction", SelectionPlugin.getInstance().getResources(), 0);
	}

	@Override
	public void performAction(ActionEvent e)
	{
		// The selection view's panel is used only to centre the dialog.
		ViewPanel p = SelectionPlugin.getInstance().getSelectionView().getViewPanel();

		SearchDialog dialog = new SearchDialog(lastSearch);
		dialog.setSize(250, 120);
		dialog.setMinimumSize(new Dimension(250, 120));
		Ui.centerInContainer(dialog, p);
		dialog.setVisible(true);

		if (dialog.getButton() == OkCancelDialog.OK) {
			String s = dialog.searchField.getText().trim();
			// Blank queries and those of 50 or more characters are dropped silently, so 49
			// characters is the longest query searched.
			if ((s.length() > 0) && (s.length() < 50)) {
				lastSearch = s;
				// Holding Ctrl adds the hits to the current selection. Without Ctrl, or with a
				// null event, the hits replace the selection.
				search(s, (e != null) && ((e.getModifiers() & ActionEvent.CTRL_MASK) == ActionEvent.CTRL_MASK));
			}
		}
	}

	public void search(final String query, final boolean addToExisting)
	{
		new SwingWorker("Search")
		{

			@Override
			public Object construct()
			{
				// Runs the scan at the lowest Java thread priority.
				Thread.currentThread().setPriority(1);

				List searchWords = new ArrayList();
				// StringTokenizer skips runs of spaces, so no word is empty. A query of only
				// spaces yields no words and, through the filter, accepts every entity that has
				// identification types.
				StringTokenizer st = new StringTokenizer(query, " ");
				while (st.hasMoreElements()) {
					searchWords.add(st.nextToken());
				}
				String words[] = (String[]) searchWords.toArray(new String[searchWords.size()]);

				EntityFilterInterface filter = new EntitySearchFilter(words);

				Model model = ProductModelHandlingPlugin.getInstance().getCurrentModel();
				// Without a current model nothing is searched and the selection is left untouched.
				if (model != null) {
					List results = new ArrayList();
					Enumeration entities;
					// Each enumerated element or space adds one to workDone against this total.
					int totalWorkSize =
						model.getComponentCount(SElement.class, true)
							+ model.getComponentCount(SSpace.class, true);
					String taskName =
						SelectionPlugin.getInstance().getString("SearchToSelectionAction.SEARCH");
					int workDone = 0;
					PerspectiveStatus status = Application.getApplication().getStatus();
					status.startProgress(taskName, totalWorkSize);

					for (entities = model.getEntities(SElement.class); entities.hasMoreElements();) {
						SEntity entity = (SEntity) entities.nextElement();
						if (filter.accept(entity)) {
							results.add(entity);
						}
						workDone++;
						status.updateProgress(taskName, workDone);
					}
					for (entities = model.getEntities(SSpace.class); entities.hasMoreElements();) {
						SEntity entity = (SEntity) entities.nextElement();
						if (filter.accept(entity)) {
							results.add(entity);
						}
						workDone++;
						status.updateProgress(taskName, workDone);
					}

					status.endProgress(taskName);

					if (addToExisting) {
						SelectionPlugin.getInstance().addToSelection(results);
					}
					else {
						SelectionPlugin.getInstance().setSelection(results);
					}
					// Only the first result is shown in the component viewer. An empty result
					// still reaches setSelection or addToSelection above.
					if (!results.isEmpty()) {
						ComponentViewerPlugin.getInstance().viewComponent(
							(IObject) results.get(0),
							false);
					}
				}
				return null;
			}
		}.start();
	}

}
