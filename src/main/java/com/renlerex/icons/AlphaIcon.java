package com.renlerex.icons;

import java.awt.AlphaComposite;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.Icon;

/**
 * An icon drawn with a given opacity on top of another icon.
 */
class AlphaIcon implements Icon {

	private final Icon icon;
	private final float alpha;

	/**
	 * @param icon the icon to draw
	 * @param alpha the opacity, from 0 (invisible) to 1 (opaque)
	 */
	AlphaIcon( Icon icon, double alpha ){
		this.icon = icon;
		this.alpha = (float) Math.max( 0.0, Math.min( 1.0, alpha ) );
	}

	@Override
	public void paintIcon( Component c, Graphics g, int x, int y ){
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			g2.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, alpha ) );
			icon.paintIcon( c, g2, x, y );
		} finally {
			g2.dispose();
		}
	}

	@Override
	public int getIconWidth(){
		return icon.getIconWidth();
	}

	@Override
	public int getIconHeight(){
		return icon.getIconHeight();
	}
}
