package com.renlerex.saf.core;

import com.renlerex.sae.ui.AbstractToggleAction;
import com.renlerex.sae.ui.ToolBarButton;
import com.renlerex.sae.util.ColorUtils;
import com.renlerex.saf.core.ui.Theme;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JSeparator;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.border.Border;

/**
 * Tool bar for views, with flat buttons and grouped toggle buttons.
 */
@ExtensionInterface
public class DefaultViewToolBar extends JToolBar
{

  private static final long serialVersionUID = 1L;

  /** Button margins. */
  protected static final Insets MARGINS = new Insets(0, 0, 0, 0);

  /** Button border insets, from outside to inside. */
  protected static final Insets BUTTON_BORDER_INSETS = new Insets(3, 3, 3, 3);

  /** Toggle button group. */
  private ButtonGroup group;
  
  /** whether theme support is enabled */
  private boolean themeSupport = false;

  /**
   * Constructor
   */
  public DefaultViewToolBar()
  {
    this((String)null);
  }

  /**
   * Constructor
   * @param group
   */
  public DefaultViewToolBar(String title, ButtonGroup group)
  {
    this(title);
    this.group = group;
  }

  /**
   * Constructor
   * @param title
   */
  public DefaultViewToolBar(String title)
  {
    super(title, JToolBar.HORIZONTAL);
    this.group = new ButtonGroup();
    setRollover(false);
    setFloatable(false);
    setOpaque(false);
  }
  
  /**
   * Enables/Disables theme support
   * @param isEnabled
   */
  public void setThemeSupport(boolean isEnabled) {
    this.themeSupport = isEnabled;
  }
  
  @Override
  public void paint(Graphics g) {
    if (this.themeSupport) {
      // Only dark panel themes get the translucent white wash. It is drawn before super.paint so
      // the buttons paint on top of it.
      if (ColorUtils.isDarkColor(Application.getApplication().getApplicationTheme().getPanelTopColor()))
      {
        Graphics2D g2d = (Graphics2D) g;
        int w = this.getWidth(), h = this.getHeight();
        
        g2d.setColor(new Color(255, 255, 255, 120));
        g2d.fillRect(0, 0, w, h);
      }
    }
    super.paint(g);
  }

  private boolean isAvailable(Action action)
  {
    // Actions of any other type are always available.
    return !(action instanceof AbstractSafAction) || ((AbstractSafAction)action).isEnoughModules();
  }

  @Override
  public void addSeparator()
  {
    Component[] comps = getComponents();
    // Skipped on an empty toolbar or right after another separator, so separators never lead or
    // double up.
    if (comps.length > 0 && !(comps[comps.length - 1] instanceof JSeparator))
    {
      super.add(new JToolBar.Separator((Dimension)null) {
        private static final long serialVersionUID = 1L;

        @Override
        protected void paintComponent(Graphics g)
        {
          boolean v = (getOrientation() == VERTICAL);
          Dimension s = getSize();
          Color oldColor = g.getColor();

          Color color = Theme.VIEW_BORDER_COLOR;
          Insets bInsets = getButtonBorderInsets();

          if (v)
          {
            // The line is centred and inset from each end by the button border inset, at least 2
            // px. With the default 3 px insets, a 30 px high separator gets a line from y=3 to
            // y=27.
            int pos = s.width / 2 - 1;
            g.setColor(color);
            g.drawLine(pos, Math.max(2, bInsets.top), pos, s.height - Math.max(2, bInsets.bottom));
          }
          else
          {
            int pos = s.height / 2 - 1;
            g.setColor(color);
            g.drawLine(Math.max(2, bInsets.left), pos, s.width - Math.max(2, bInsets.right), pos);
          }

          g.setColor(oldColor);
        }
      });
    }
  }

  public JButton add(Action act, int pos)
  {
    ToolBarButton button;

    String shortName = (String)act.getValue("ShortName");
    if (shortName == null)
    {
      // button
      button = new ToolBarButton(act, false, true);
      // If the action is unavailable, the button is still returned but never added to the toolbar.
      add(button, pos);
    }
    else
    {
      // button with text
      button = new ToolBarButton(act, true, true);
      add(button, pos);
      act.addPropertyChangeListener(button);
      // Must follow add(button, pos), because adding clears the text.
      button.setText(shortName);
    }
    return button;
  }
  
  /** Gets the button margins */
  public Insets getButtonMargin() {
    return MARGINS;
  }

  /** Gets the button border insets, from outside to inside */
  public Insets getButtonBorderInsets() {
    return BUTTON_BORDER_INSETS;
  }

  /** Gets the button border based on the margins */
  public final Border getButtonBorder() {
    Insets i = getButtonBorderInsets();
    return BorderFactory.createEmptyBorder(i.top, i.left, i.bottom, i.right);
  }

  public void add(AbstractButton component)
  {
    add(component, -1);
  }

  public void add(AbstractButton component, int pos)
  {
    // Buttons whose action is an AbstractSafAction without enough modules are silently dropped. A
    // button with no action counts as available.
    if (isAvailable(component.getAction()))
    {
      component.setMargin(getButtonMargin());
      component.setBorder(getButtonBorder());
      // Text is always cleared here, so callers that want a label must set it after this call, as
      // add(Action, int) does.
      component.setText("");
      component.setBorderPainted(false);
      component.setFocusPainted(false);
      // A negative pos, as the one-argument overloads pass, appends at the end.
      if (pos >= 0)
      {
        super.add(component, pos);
      }
      else
      {
        super.add(component);
      }
    }
  }

  @Override
  public JButton add(Action act)
  {
    return add(act, -1);
  }

  public void add(AbstractToggleAction action)
  {
    add(new ToolBarToggleButton(action));
  }

  /**
   * Adds a set of buttons to a JToolBar as a group
   */
  public void add(Action[] actions)
  {
    for (int i = 0; i < actions.length; i++)
    {
      add(actions[i]);
    }
  }

  /**
   * Adds 2 or more toggle buttons to the toolbar, which are part of a ButtonGroup.
   * @param actions an array of actions to be added as buttons.
   * @param selected a number between 0 and actions.length-1, which indicates which button that is
   *          selected.
   */
  public void addToggles(Action[] actions, int selected)
  {
    for (int i = 0; i < actions.length; ++i)
    {
      if (!isAvailable(actions[i]))
      {
        continue;
      }
      ToolBarToggleButton b = new ToolBarToggleButton(actions[i]);
      // This overload also styles the button, while the AbstractToggleAction overloads keep the
      // button's own margin and border.
      b.setMargin(getMargin());
      b.setBorder(getButtonBorder());
      group.add(b);
      // selected indexes the actions array, so if that action is skipped as unavailable, or the
      // index is out of range, this call selects nothing.
      if (i == selected)
      {
        group.setSelected(b.getModel(), true);
      }
      add(b);
    }
  }

  /**
   * Adds 2 or more toggle buttons to the toolbar, which are part of a ButtonGroup.
   * @param actions an array of AbstractToggleActions to be added as buttons.
   * @param selected a number between 0 and actions.length-1, which indicates which button that is
   *          selected.
   */
  public void addToggles(AbstractToggleAction[] actions, int selected)
  {
    for (int i = 0; i < actions.length; ++i)
    {
      if (!isAvailable(actions[i]))
      {
        continue;
      }
      ToolBarToggleButton b = new ToolBarToggleButton(actions[i]);
      group.add(b);
      if (i == selected)
      {
        group.setSelected(b.getModel(), true);
      }
      add(b);
    }
  }

  /**
   * Adds 2 or more toggle buttons to the toolbar, which are part of a ButtonGroup.
   * @param actions an array of AbstractToggleActions to be added as buttons.
   */
  public void addToggles(AbstractToggleAction[] actions)
  {
    for (int i = 0; i < actions.length; ++i)
    {
      if (!isAvailable(actions[i]))
      {
        continue;
      }
      ToolBarToggleButton b = new ToolBarToggleButton(actions[i]);
      group.add(b);
      add(b);
    }
  }

  /**
   * Adds a toggle button to the toolbar, which is part of a ButtonGroup.
   * @param actions the AbstractToggleAction to be added as a button.
   * @param selected true if this toggle button is to be selected in the ButtonGroup.
   */
  public JToggleButton addToggle(AbstractToggleAction actions, boolean selected)
  {
    // Created even when unavailable; it is then returned without joining the group or the toolbar.
    ToolBarToggleButton b = new ToolBarToggleButton(actions);
    if (isAvailable(actions))
    {
      group.add(b);
      if (selected)
      {
        group.setSelected(b.getModel(), true);
      }
      add(b);
    }
    return b;
  }

  public ButtonGroup getButtonGroup()
  {
    return group;
  }

  private static final class ToolBarToggleButton extends JToggleButton
  {

    private static final long serialVersionUID = 1L;

    private static final Color lightColor = new Color(15921906);
    private static final Color darkColor = new Color(13421772);
    private static final Color borderColor = Theme.VIEW_BORDER_COLOR;

    /**
     * One label is shared by all toggle buttons, so the border last set on any of them is the one
     * painted for every selected button.
     */
    private static JLabel paintLabel = new JLabel();
    private static GradientPaint gradientPaint = null;
    private static int gradientWidth = 0;
    private static int gradientHeight = 0;

    private ToolBarToggleButton(Action action)
    {
      super(action);
      setText("");
      setBorderPainted(false);
      setFocusPainted(false);
      setFocusable(false);
    }

    private ToolBarToggleButton(AbstractToggleAction action)
    {
      super(action);
      // The button uses the action's own model, so its selection state follows the action. Enabled
      // is set after the model swap.
      setModel(action.getButtonModel());
      setEnabled(action.isEnabled());
      setText("");
      setBorderPainted(false);
      setFocusPainted(false);
      setFocusable(false);
    }

    @Override
    public void setBorder(Border b)
    {
      super.setBorder(b);
      paintLabel.setBorder(b);
    }

    private static GradientPaint getGradientPaint(int w, int h)
    {
      // The gradient is cached across all buttons and rebuilt only when the size changes. A 24x24
      // button gets light at (0,0) fading to dark at (24,24).
      if (gradientPaint == null || w != gradientWidth || gradientHeight != h)
      {
        gradientPaint = new GradientPaint(0, 0, lightColor, w, h, darkColor, false);
      }
      gradientWidth = w;
      gradientHeight = h;
      return gradientPaint;
    }

    @Override
    public void paint(Graphics g)
    {
      if (isSelected())
      {
        paintLabel.setSize(this.getSize());
        paintLabel.setIcon(this.getIcon());
        paintLabel.setEnabled(this.isEnabled());
        if (isEnabled())
        {
          int w = paintLabel.getWidth();
          int h = paintLabel.getHeight();
          GradientPaint gp = getGradientPaint(w, h);

          Graphics2D g2d = (Graphics2D)g;
          g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
          g2d.setPaint(gp);
          // Width and height minus one keep the 6 px rounded outline inside the component bounds.
          // The label's icon is painted over the fill, and the outline is drawn last.
          g2d.fillRoundRect(0, 0, w - 1, h - 1, 6, 6);
          paintLabel.paint(g2d);
          g2d.setColor(borderColor);
          g2d.drawRoundRect(0, 0, w - 1, h - 1, 6, 6);
        }
        else
        {
          // A disabled selected button shows only the label's disabled icon, with no gradient or
          // outline.
          paintLabel.paint(g);
        }
      }
      else
      {
        super.paint(g);
      }
    }

  }

}
