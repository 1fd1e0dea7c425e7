package com.renlerex.smc.api.ui;

import com.renlerex.util.extensions.ExtensionInterface;

import java.net.URL;

/**
 * Image component for displaying images in the View Tabs.
 *
 */
@ExtensionInterface
public final class UIImage extends UIComponent
{
  private final URL imageUrl;

  public UIImage(URL imageUrl)
  {
    // There is no null check, so a null URL is stored and returned as is.
    this.imageUrl = imageUrl;
  }

  public URL getImageUrl()
  {
    return this.imageUrl;
  }
}
