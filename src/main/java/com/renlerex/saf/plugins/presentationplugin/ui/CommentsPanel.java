package com.renlerex.saf.plugins.presentationplugin.ui;

import com.renlerex.sae.greenox.ProblemStateInterface;
import com.renlerex.saf.plugins.presentationplugin.PresentationPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.BorderLayout;
import java.awt.event.FocusListener;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * A panel displaying comments assigned to the current issue's visualization.
 *
 */
@ExtensionInterface
public class CommentsPanel extends JPanel
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Every call is delegated to this; the panel itself holds no comment state.
	 */
	CommentSupportUI commentSupportUI;

	/**
	 * Constructs a new instance of the comments panel.
	 */
	public CommentsPanel(int initialVisibleRowCount, boolean isCompactDisplay)
	{
		setLayout(new BorderLayout());
		setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 5));
		setName(PresentationPlugin.getInstance().getString("CommentsPanel.Name"));
		commentSupportUI = new CommentSupportUI(initialVisibleRowCount, isCompactDisplay);
		add(commentSupportUI.getCommentPanel(), BorderLayout.CENTER);
	}

	/**
	 * Updates the comment list
	 */
	public void update()
	{
		commentSupportUI.update();
	}

	/**
	 * Sets the problem whose comments this panel shows.
	 * 
	 * @param psi
	 *            the problem, may be <code>null</code>
	 */
	public void setProblemStateInterface(ProblemStateInterface psi)
	{
		commentSupportUI.setProblemStateInterface(psi);
	}

	/**
	 * Overridden to add the focus listener to the editors of {@link #commentSupportUI} (editor component and
	 * table inside) instead of this panel.
	 */
	@Override
	public void addFocusListener(FocusListener l)
	{
		// The listener is registered only on the text field and the table. Focus changes of the
		// panel itself never reach it.
		commentSupportUI.addFocusListenerToEditors(l);
	}
}
