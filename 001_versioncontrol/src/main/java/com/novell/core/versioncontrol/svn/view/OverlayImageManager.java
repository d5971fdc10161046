/*
 * Maps an item's status bits to one overlay icon for a given base image. A static map keyed by
 * base Image holds one OverlayImageCache per base, so each composite is built once and reused on
 * later calls. The checks run in a fixed priority order, and the first matching bit decides the
 * icon.
 */
package com.novell.core.versioncontrol.svn.view;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

final class OverlayImageManager
{
    /**
     * Overlay image cache
     */
    private static final Map<Image,OverlayImageCache> OVERLAYIMAGEMAP = new HashMap<Image,OverlayImageCache>();

    public static Image getOverlayedImage(Display display, Image baseImage, ItemDataStruct struct)
    {
        if (baseImage == null)
        {
            return null;
        }

        // No status means no overlay, and no cache entry is created.
        if (struct == null || struct.m_status == ItemDataStruct.NO_STATUS)
        {
            return baseImage;
        }

        // The cache is created before any bit is tested, so a status that matches none of the
        // checks still leaves an entry.
        OverlayImageCache cache = OVERLAYIMAGEMAP.get(baseImage);
        if (cache == null)
        {
            cache = new OverlayImageCache();
            OVERLAYIMAGEMAP.put(baseImage, cache);
        }

        if ((struct.m_status & ItemDataStruct.DELETED_FROM_SERVER) != 0)
        {
            return cache.getDeleteImage(display, baseImage);
        }

        // Must come before the plain updates test below; otherwise updates with local
        // modifications would show only the updates icon.
        if ((struct.m_status & ItemDataStruct.UPDATES_AVAILABLE) != 0 && (struct.m_status & ItemDataStruct.LOCAL_MODIFICATIONS) != 0)
        {
            return cache.getMergeImage(display, baseImage);
        }

        // Tested before conflicts, so a status with UPDATES_AVAILABLE and CONFLICTED but no local
        // modifications gets the updates icon.
        if ((struct.m_status & ItemDataStruct.UPDATES_AVAILABLE) != 0 || (struct.m_status & ItemDataStruct.NEW_RESOURCE_UPDATES_AVAILABLE) != 0)
        {
            return cache.getUpdatesImage(display, baseImage);
        }

        if ((struct.m_status & ItemDataStruct.CONFLICTED) != 0)
        {
            return cache.getConflictImage(display, baseImage);
        }

        if ((struct.m_status & ItemDataStruct.UPDATES_WITH_MERGE) != 0)
        {
            return cache.getMergeImage(display, baseImage);
        }

        if ((struct.m_status & ItemDataStruct.LOCAL_MODIFICATIONS) != 0)
        {
            return cache.getModifyImage(display, baseImage);
        }

        if ((struct.m_status & ItemDataStruct.LOCKED) != 0)
        {
            return cache.getLockedImage(display, baseImage);
        }

        if ((struct.m_status & ItemDataStruct.FILE_ADDED) != 0)
        {
            return cache.getAddImage(display, baseImage);
        }

        if ((struct.m_status & ItemDataStruct.FILE_ADDED_CONFLICT) != 0)
        {
            return cache.getConflictImage(display, baseImage);
        }

        if ((struct.m_status & ItemDataStruct.NOT_VERSIONED) != 0)
        {
            return cache.getNotVersionedImage(display, baseImage);
        }

        return baseImage;
    }
}
