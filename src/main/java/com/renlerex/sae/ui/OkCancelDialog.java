package com.renlerex.sae.ui;

import com.renlerex.sae.res.SaeRes;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

/**
 * A modal dialog with a content of its subclass ({@link #getCustomComponent()}) above a row of
 * buttons, OK and Cancel by default. Subclasses build the content in their constructor and then
 * call {@link #initialize()}. After the dialog has been closed, {@link #getButton()} tells how:
 * {@link #OK} when OK was pressed, {@link #CANCEL} when it was cancelled or closed.
 */
@ExtensionInterface
public class OkCancelDialog extends JDialog
{
    private static final long serialVersionUID = 1L;

    /** Result when the dialog was cancelled or closed. */
    public static final int CANCEL = 0;

    /** Result when OK was pressed. */
    public static final int OK = 1;

    private int button = CANCEL;

    private JButton okButton = null;

    private JButton cancelButton = null;

    private JButton closeButton = null;

    private JComponent focusComponent = null;

    /** The greatest height of the dialog, set by subclasses before {@link #initialize()}; 0 for none. */
    protected int maximumHeight = 0;

    private JPanel contentPanel = null;

    private JPanel buttonPanel = null;

    public OkCancelDialog()
    {
        this((Window) null, "");
    }

    public OkCancelDialog(String title)
    {
        this(null, title);
    }

    public OkCancelDialog(Window owner, String title)
    {
        super(owner, title, ModalityType.APPLICATION_MODAL);
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent e)
            {
                cancelPressed();
            }
        });
    }

    /**
     * Builds the dialog: the content panel, the buttons, Escape for Cancel and OK as the default
     * button. Subclasses call it once their fields are set.
     */
    protected void initialize()
    {
        setContentPane(getContentPanel());
        getRootPane().registerKeyboardAction(e -> cancelPressed(),
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        if (getButtons().contains(getOkButton()))
        {
            getRootPane().setDefaultButton(getOkButton());
        }
        pack();
        if (maximumHeight > 0 && getHeight() > maximumHeight)
        {
            setSize(getWidth(), maximumHeight);
        }
        addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowOpened(WindowEvent e)
            {
                if (focusComponent != null)
                {
                    focusComponent.requestFocusInWindow();
                }
            }
        });
    }

    /**
     * Sets the component that gets the keyboard focus when the dialog opens.
     */
    protected void setFocusComponent(JComponent component)
    {
        focusComponent = component;
    }

    /**
     * The content of the dialog. Subclasses override it.
     *
     * @return the component shown above the buttons
     */
    protected JComponent getCustomComponent()
    {
        return new JPanel();
    }

    /**
     * The panel holding the custom component and the buttons; built on the first call.
     */
    protected JPanel getContentPanel()
    {
        if (contentPanel == null)
        {
            // Assigned before the custom component is built, which may itself ask for the panel.
            JPanel panel = new JPanel(new BorderLayout());
            contentPanel = panel;
            panel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
            panel.add(getCustomComponent(), BorderLayout.CENTER);
            panel.add(getButtonPanel(), BorderLayout.SOUTH);
        }
        return contentPanel;
    }

    /**
     * The row of the buttons of {@link #getButtons()}, aligned right.
     */
    protected JPanel getButtonPanel()
    {
        if (buttonPanel == null)
        {
            buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            for (Object b : getButtons())
            {
                buttonPanel.add((JButton) b);
            }
        }
        return buttonPanel;
    }

    /**
     * The buttons of the dialog, OK and Cancel by default.
     */
    protected Vector<JButton> getButtons()
    {
        Vector<JButton> buttons = new Vector<JButton>();
        buttons.add(getOkButton());
        buttons.add(getCancelButton());
        return buttons;
    }

    protected JButton getOkButton()
    {
        if (okButton == null)
        {
            okButton = new JButton(new AbstractAction(SaeRes.getString("OK"))
            {
                private static final long serialVersionUID = 1L;

                @Override
                public void actionPerformed(ActionEvent e)
                {
                    okPressed();
                }
            });
        }
        return okButton;
    }

    protected JButton getCancelButton()
    {
        if (cancelButton == null)
        {
            cancelButton = new JButton(new AbstractAction(SaeRes.getString("CANCEL"))
            {
                private static final long serialVersionUID = 1L;

                @Override
                public void actionPerformed(ActionEvent e)
                {
                    cancelPressed();
                }
            });
        }
        return cancelButton;
    }

    /**
     * A button that closes the dialog, for dialogs that only show something; closing counts as
     * {@link #CANCEL}.
     */
    protected JButton getCloseButton()
    {
        if (closeButton == null)
        {
            closeButton = new JButton(new AbstractAction(SaeRes.getString("CLOSE"))
            {
                private static final long serialVersionUID = 1L;

                @Override
                public void actionPerformed(ActionEvent e)
                {
                    cancelPressed();
                }
            });
        }
        return closeButton;
    }

    /**
     * Called when OK is pressed: sets the result to {@link #OK} and closes the dialog.
     */
    protected void okPressed()
    {
        button = OK;
        setVisible(false);
    }

    /**
     * Called when the dialog is cancelled: sets the result to {@link #CANCEL} and closes it.
     */
    protected void cancelPressed()
    {
        button = CANCEL;
        setVisible(false);
    }

    /**
     * How the dialog was closed: {@link #OK}, {@link #CANCEL} or a value a subclass set.
     */
    public int getButton()
    {
        return button;
    }

    protected void setButton(int button)
    {
        this.button = button;
    }

    @Override
    public void setVisible(boolean visible)
    {
        if (visible)
        {
            button = CANCEL;
        }
        super.setVisible(visible);
    }
}
