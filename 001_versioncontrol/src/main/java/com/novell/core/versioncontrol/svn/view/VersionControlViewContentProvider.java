package com.novell.core.versioncontrol.svn.view;

import com.novell.core.util.Log;
import com.novell.core.versioncontrol.Activator;
import com.novell.core.versioncontrol.api.IVersionControlContentProvider;
import com.novell.core.versioncontrol.api.IVersionControlItem;
import com.novell.core.versioncontrol.svn.impl.SVNUtils;
import com.novell.core.versioncontrol.svn.impl.VCManagerSVN;

import java.util.ArrayList;

import org.eclipse.jface.viewers.Viewer;

/**
 * A content provider that retrieves data from all providers in the version control system using
 * the content provider framework.
 */
class VersionControlViewContentProvider 
{
	/** a reference to the version control manager */
	private VCManagerSVN m_manager;
	
	/** a special string used to display the root item */
	public static final String ROOT_ITEM = "root";
	
	/**
	 * Initialize the variables.
	 */
	VersionControlViewContentProvider()
	{
		m_manager = VCManagerSVN.getManager();
	}

	/**
	 * Get the children of the given parent element. This method looks at all objects currently registered that implement
	 * {@link IVersionControlContentProvider} for objects of the same type given and returns a list of all the children.
	 * 
	 * @param parentElement object to get children for
	 * 
	 * @return array of children
	 */
	public IVersionControlItem[] getChildren(Object parentElement)
	{
		// Identity comparison: only the ROOT_ITEM constant itself matches, not an equal string
		// built elsewhere. The root provider is passed null as its parent.
		if (parentElement == ROOT_ITEM)
		{
			return m_manager.getRootProvider().getChildren(null);
		}
		assert parentElement instanceof IVersionControlItem;
		IVersionControlItem item = (IVersionControlItem)parentElement;
		// Children of every provider for the item's data type are joined in provider order.
		// Duplicates from different providers are kept.
		IVersionControlContentProvider[] providers = m_manager.getProviders(item.getDataType());
		ArrayList<IVersionControlItem> childItems = new ArrayList<IVersionControlItem>();
		for (IVersionControlContentProvider provider : providers)
		{
			try
			{
				IVersionControlItem[] items = provider.getChildren(item);
				if (items != null)
				{
					for (IVersionControlItem childItem : items)
					{
						// Null and invalid children are skipped. hasChildren() may therefore
						// report children that getChildren() leaves out.
						if (childItem != null && VCManagerSVN.isValid(childItem))
						{
							// An item listed as its own child would make the tree recurse without
							// end. All children are dropped, including those already gathered from
							// other providers.
							if (item.equals(childItem))
							{
								// check for a really glaring error and bail out if it's there!
								SVNUtils.logError(new IllegalStateException("The item " + item.getDisplayName()
									+ " was returned as a child of itself by the provider " + provider
									+ ".  This is not allowed."));
								return new IVersionControlItem[0];
							}
							childItems.add(childItem);
						}
					}
				}
			}
			catch (Exception e)
			{
				Log.error(Activator.getDefault(), "Error getting children of item " + item.getDisplayName()
						+ " from provider: " + provider, e);
			}
		}

	    return childItems.toArray(new IVersionControlItem[childItems.size()]);
	}

	/**
	 * Get the parent of an object. This method looks at all objects currently registered
	 * that implement IVersionControlContentProvider and returns the parent of the given
	 * element from the first provider implementing this method.
	 * 
	 * @param element element to find parent of
	 * @return parent or null if not found
	 */
	public IVersionControlItem getParent(Object element)
	{
		assert element == ROOT_ITEM || element instanceof IVersionControlItem;
		if (element == ROOT_ITEM)
			return null;

		IVersionControlItem item = (IVersionControlItem)element;
		IVersionControlContentProvider[] providers = m_manager.getProviders(item.getDataType());
		IVersionControlItem parent = null;
		// The first provider returning a non-null parent wins, and later providers are not asked.
		// Exceptions are not caught here.
		for (IVersionControlContentProvider provider : providers)
		{
			parent = provider.getParent(item);
			if (parent != null)
				break;
		}
		return parent;
	}

	/**
	 * Check if the item has children. This method looks at all objects currently registered
	 * that implement IVersionControlContentProvider for objects of the same type given
	 * and checks if the item has children.
	 * 
	 * @param element element to find children for
	 * 
	 * @return whether the item has children
	 */
	public boolean hasChildren(Object element)
	{
		if (element == ROOT_ITEM)
		{
			return m_manager.getRootProvider().hasChildren(null);
		}
		assert element instanceof IVersionControlItem;
		IVersionControlItem item = (IVersionControlItem)element;
		IVersionControlContentProvider[] providers = m_manager.getProviders(item.getDataType());
		for (IVersionControlContentProvider provider : providers)
		{
			// Stops at the first provider that reports children.
			if (provider.hasChildren(item))
				return true;
		}
		return false;
	}
	
	public Object[] getElements(Object inputElement) {
		return getChildren(inputElement);
	}

	public void dispose() {
		// Caches of every registered provider are cleared, not only those this tree used.
		IVersionControlContentProvider[] providers = m_manager.getAllProviders();
		for (IVersionControlContentProvider provider : providers)
		{
			provider.clearCache();
		}
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		// do nothing
	}
}
