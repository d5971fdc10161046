/*
 * Builds and caches status icons that draw a small overlay glyph onto the bottom-left corner of a
 * base image. Each public getter creates its composite on its first call through
 * getCompositeOverlayedImage and keeps it in its own field. Later calls return that same image and
 * ignore the baseImage they are given. One instance therefore serves exactly one base image, and
 * OverlayImageManager keeps a separate instance for each base image.
 */
package com.novell.core.versioncontrol.svn.view;

import com.novell.core.CoreImages;
import com.novell.core.util.Arg;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;

public final class OverlayImageCache
{
	/**
	 * Overlay glyphs are loaded once when the class initializes and are shared by every instance.
	 */
	private static final Image		OVERLAY_DELETE			= CoreImages.getImage("icons/overlays/delete.gif");
	private static final Image		OVERLAY_MODIFY			= CoreImages.getImage("icons/overlays/modify.gif");
	private static final Image		OVERLAY_ADD				= CoreImages.getImage("icons/overlays/add.gif");
	private static final Image		OVERLAY_MERGE			= CoreImages.getImage("icons/overlays/merge.gif");
	private static final Image		OVERLAY_CONFLICT		= CoreImages.getImage("icons/overlays/conflict.gif");
	
	/**
	 * Not-versioned items reuse the add glyph, and updates, locked and duplicate share one icon,
	 * so those composites look alike but are still cached separately.
	 */
	private static final Image		OVERLAY_NOT_VERSIONED	= CoreImages.getImage("icons/overlays/add.gif");
	private static final Image		OVERLAY_UPDATES			= CoreImages.getImage("icons/idvault_sm.gif");
	private static final Image		OVERLAY_LOCKED			= CoreImages.getImage("icons/idvault_sm.gif");
	private static final Image		OVERLAY_DUPLICATE		= CoreImages.getImage("icons/idvault_sm.gif");
	
	/**
	 * One composite per overlay kind, null until its getter first runs.
	 */
	private Image					m_deleteImage;
	private Image					m_modifyImage;
	private Image					m_addImage;
	private Image					m_mergeImage;
	private Image					m_conflictImage;
	private Image					m_notVersionedImage;
	private Image					m_updatesImage;
	private Image					m_lockedImage;
	private Image					m_duplicateImage;
	
	public OverlayImageCache()
	{
	}

	public Image getDeleteImage(Display display, Image baseImage)
	{
		if (m_deleteImage == null)
		{
			m_deleteImage = getCompositeOverlayedImage(display, baseImage, OVERLAY_DELETE);
		}
		return m_deleteImage;
	}
	
	public Image getModifyImage(Display display, Image baseImage)
	{
		if (m_modifyImage == null)
		{
			m_modifyImage = getCompositeOverlayedImage(display, baseImage, OVERLAY_MODIFY);
		}
		return m_modifyImage;
	}
	
	public Image getAddImage(Display display, Image baseImage)
	{
		if (m_addImage == null)
		{
			m_addImage = getCompositeOverlayedImage(display, baseImage, OVERLAY_ADD);
		}
		return m_addImage;
	}
	
	public Image getMergeImage(Display display, Image baseImage)
	{
		if (m_mergeImage == null)
		{
			m_mergeImage = getCompositeOverlayedImage(display, baseImage, OVERLAY_MERGE);
		}
		return m_mergeImage;
	}
	
	public Image getConflictImage(Display display, Image baseImage)
	{
		if (m_conflictImage == null)
		{
			m_conflictImage = getCompositeOverlayedImage(display, baseImage, OVERLAY_CONFLICT);
		}
		return m_conflictImage;
	}
	
	public Image getNotVersionedImage(Display display, Image baseImage)
	{
		if (m_notVersionedImage == null)
		{
			m_notVersionedImage = getCompositeOverlayedImage(display, baseImage, OVERLAY_NOT_VERSIONED);
		}
		return m_notVersionedImage;
	}
	
	public Image getUpdatesImage(Display display, Image baseImage)
	{
		if (m_updatesImage == null)
		{
			m_updatesImage = getCompositeOverlayedImage(display, baseImage, OVERLAY_UPDATES);
		}
		return m_updatesImage;
	}

	public Image getLockedImage(Display display, Image baseImage)
	{
		if (m_lockedImage == null)
		{
			m_lockedImage = getCompositeOverlayedImage(display, baseImage, OVERLAY_LOCKED);
		}
		return m_lockedImage;
	}

	public Image getDuplicateImage(Display display, Image baseImage)
	{
		if (m_duplicateImage == null)
		{
			m_duplicateImage = getCompositeOverlayedImage(display, baseImage, OVERLAY_DUPLICATE);
		}
		return m_duplicateImage;
	}
	
	private Image getCompositeOverlayedImage(Display display, Image baseImage, Image overlayImage)
	{
		// If the overlay check fails, the base image itself is returned and no new image is
		// allocated.
		if (!Arg.checkNotNull(overlayImage))
		{
			return baseImage;
		}
		
		// The composite takes the base image's size, so any part of an overlay that extends past
		// the base is clipped.
		Rectangle bounds = baseImage.getBounds();
		Image image = new Image(display, bounds.width, bounds.height);
		GC gc = new GC(image);
		gc.drawImage(baseImage, 0, 0);
		// Places the overlay 1 pixel from the left and bottom edges; for a 16x16 base and an
		// overlay 8 pixels high, y = 16 - 8 - 1 = 7.
		gc.drawImage(overlayImage, 1, bounds.height - overlayImage.getBounds().height - 1);
		// Copies the drawn pixels into a second image so that the scratch image and its GC can be
		// disposed here; only the returned image goes back to the caller.
		Image overlayedImage = new Image(display, bounds.width, bounds.height);
		gc.copyArea(overlayedImage, 0, 0);
		gc.dispose();
		image.dispose();
		return overlayedImage;
	}
}
