// Stand-in for the product's core utility plug-in: its shared image registry. The product's icons are
// not here: a path that no bundle file provides gives a blank placeholder image.
package com.novell.core;

import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;

/**
 * Shared images by plug-in relative path; callers never dispose them.
 */
public class CoreImages
{
    private static ImageRegistry s_registry;

    public static synchronized Image getImage(String path)
    {
        getImageDescriptor(path);
        return s_registry.get(path);
    }

    public static synchronized ImageDescriptor getImageDescriptor(String path)
    {
        if (s_registry == null)
            s_registry = new ImageRegistry();
        ImageDescriptor descriptor = s_registry.getDescriptor(path);
        if (descriptor == null)
        {
            URL url = FileLocator.find(CorePlugin.getInstance().getBundle(), new Path(path), null);
            descriptor = url != null ? ImageDescriptor.createFromURL(url) : blank();
            s_registry.put(path, descriptor);
        }
        return descriptor;
    }

    private static ImageDescriptor blank()
    {
        ImageData data = new ImageData(16, 16, 1, new PaletteData(new RGB[] { new RGB(255, 255, 255), new RGB(0, 0, 0) }));
        data.transparentPixel = 0;
        return ImageDescriptor.createFromImageDataProvider(zoom -> data);
    }
}
