/*
 * Lists the given version control items as a flat, sorted checklist with every item checked at
 * first. On OK it splits them by reference identity: checked items are kept, and unchecked items
 * are passed to VCUtils.deleteItem after a yes/no prompt that names them. createDialogArea builds
 * the tree and the Select All and Select None buttons through buildGUI and createTree. okPressed
 * reads the checks into m_savedItems, which callers read through getSavedItems once the dialog
 * returns. No Cancel button is ever placed in the button bar.
 */
package com.novell.core.versioncontrol.impl;

import com.novell.core.Core;
import com.novell.core.ui.dialogs.ResizingTitleAreaDialog;
import com.novell.core.ui.layout.GridBagConstraints;
import com.novell.core.ui.layout.GridBagLayout;
import com.novell.core.util.NLS;
import com.novell.core.versioncontrol.api.IVersionControlItem;

import java.awt.Insets;
import java.util.ArrayList;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Dialog for user to select which modified files he wants to keep or discard when unlocking files.
 */
public class DeleteModifiedFilesDialog extends ResizingTitleAreaDialog
{
	/**
	 * Created by createTree, which buildGUI calls before any layout constraint or check state
	 * refers to it.
	 */
	private CheckboxTreeViewer m_itemsList;
	/**
	 * The list as passed in; it is both the tree's content and the set that okPressed partitions.
	 */
	private IVersionControlItem[] m_items;
	/**
	 * Null until okPressed or cancelPressed runs; okPressed fills it with the checked items in
	 * m_items order.
	 */
	private IVersionControlItem[] m_savedItems;

	/**
	 * 
	 * @param parentShell The shell.
	 * @param items Items to show up in the list of modified items.
	 */
	public DeleteModifiedFilesDialog(final Shell parentShell, 
			final IVersionControlItem... items) {
		super(parentShell);
		m_items = items;
	}

	public void performHelp() {
		PlatformUI.getWorkbench().getHelpSystem().displayHelp("com.novell.core.versioncontrol.DeleteModifiedFilesDialog");
	}

	/**
	 * Overriding to disable the Cancel button
	 */
	@Override
	protected Button createButton(Composite parent, int id, 
			String label, boolean defaultButton) {
		// Returning null for CANCEL_ID drops the Cancel button, while every other requested button
		// is built by the superclass.
		if (id == IDialogConstants.CANCEL_ID) {
			return null;
		} else {
			return super.createButton(parent, id, label, defaultButton);
		}
	}

	/*
	 * (non-Javadoc) Method declared on Dialog. 
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, "com.novell.core.versioncontrol.DeleteModifiedFilesDialog");
		Composite composite = (Composite) super.createDialogArea(parent);
		Control pageContainer = buildGUI(composite);
		// The container fills both directions, and the SWT.DEFAULT hints leave its preferred size
		// to its own layout.
		final GridData gd = new GridData(GridData.FILL_BOTH);
		
		
		gd.widthHint = SWT.DEFAULT;
		gd.heightHint = SWT.DEFAULT;
		pageContainer.setLayoutData(gd);
		pageContainer.setFont(parent.getFont());
		return composite;
	}

	@Override
	protected void configureShell(final Shell shell) {
		super.configureShell(shell);
		shell.setText(VersionControlMessages.delete_dialog_title);

	}

	private Composite buildGUI(final Composite parent) {
		setMessage(VersionControlMessages.delete_dialog_message);

		final Composite c = new Composite(parent, SWT.NONE);
		final GridBagLayout layout = new GridBagLayout();
		c.setLayout(layout);

		final GridBagConstraints gbc = new GridBagConstraints();
		// One constraints object is mutated between controls, and each block below changes only
		// the fields that differ from the previous control.
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets = new Insets(5, 5, 5, 5);

		// The tree sits in column 0 and spans all remaining rows, takes most of the spare width
		// (weightx .9) and has a 150x200 size hint.
		gbc.weighty = .0001;
		gbc.weightx = .9;
		gbc.gridy = 0;
		gbc.gridx = 0;
		gbc.gridheight = GridBagConstraints.REMAINDER;
		gbc.gridwidth = 1;
		gbc.heightHint = 200;
		gbc.widthHint = 150;
		createTree(c);
		layout.setConstraints(m_itemsList.getTree(), gbc);

		final Button selectAll = new Button(c, SWT.PUSH);
		selectAll.setText(VersionControlMessages.select_all);
		selectAll.addSelectionListener(new SelectionListener() {

			public void widgetDefaultSelected(final SelectionEvent e) {
				doSelectAll();
			}

			public void widgetSelected(final SelectionEvent e) {
				doSelectAll();
			}

		});
		// The buttons go in column 1, one row each, and the near-zero weightx keeps that column at
		// its natural width.
		gbc.gridx++;
		gbc.gridheight = 1;
		gbc.weightx = .0001;
		gbc.heightHint = SWT.DEFAULT;
		gbc.widthHint = SWT.DEFAULT;
		layout.setConstraints(selectAll, gbc);

		final Button selectNone = new Button(c, SWT.PUSH);
		selectNone.setText(VersionControlMessages.select_none);
		selectNone.addSelectionListener(new SelectionListener() {

			public void widgetDefaultSelected(final SelectionEvent e) {
				doSelectNone();
			}

			public void widgetSelected(final SelectionEvent e) {
				doSelectNone();
			}
		});
		gbc.gridy++;
		layout.setConstraints(selectNone, gbc);

		// The spacer in row 2 gets weighty .9, so it absorbs the spare height and keeps both
		// buttons at the top.
		final Composite spacer = new Composite(c, SWT.NONE);
		gbc.heightHint = 10;
		gbc.widthHint = 10;
		gbc.gridy++;
		gbc.weighty = .9;
		layout.setConstraints(spacer, gbc);

		// Every item starts checked, so pressing OK without changes keeps everything and puts
		// nothing on the delete list.
		m_itemsList.setCheckedElements(m_items);
		return c;
	}

	private void doSelectAll() {
		m_itemsList.setCheckedElements(m_items);
	}

	private void doSelectNone() {
		m_itemsList.setCheckedElements(new Object[0]);
	}

	private void createTree(final Composite parent) {

		m_itemsList = new CheckboxTreeViewer(parent, SWT.BORDER);
		// getElements ignores the input and returns m_items, and hasChildren is always false, so
		// no row expands.
		m_itemsList.setContentProvider(new ITreeContentProvider() {
			public Object[] getChildren(Object parentElement) {
				return null;
			}

			public Object[] getElements(Object inputElement) {
				return m_items;
			}

			public boolean hasChildren(Object element) {
				return false;
			}

			public Object getParent(Object element) {
				return null;
			}

			public void dispose() {
			}

			public void inputChanged(Viewer viewer, Object oldInput,
					Object newInput) {
			}
		});

		// The casts hold because every element comes from m_items.
		m_itemsList.setLabelProvider(new LabelProvider() {

			public String getText(Object element) {
				return ((IVersionControlItem) element).getDisplayName();
			}

			public Image getImage(Object element) {
				return ((IVersionControlItem) element).getIcon();
			}

		});
		// The input only makes the viewer call getElements; the content provider never reads its
		// value.
		m_itemsList.setInput(this);
		// ViewerSorter orders the rows by their label text.
		m_itemsList.setSorter(new ViewerSorter());
	}

	@Override
	protected void cancelPressed() {
		// Records every item as saved and, since it does not call super, does not close the dialog
		// here.
		m_savedItems = m_items;
	}

	@Override
	protected void okPressed() {

		Object[] objects = m_itemsList.getCheckedElements();

		final StringBuffer sb = new StringBuffer();
		final ArrayList<IVersionControlItem> savedItems = new ArrayList<IVersionControlItem>();
		final ArrayList<IVersionControlItem> deletedItems = new ArrayList<IVersionControlItem>();
		// Partitions m_items by whether each item is among the checked elements; the display name
		// of each unchecked item is appended after a ", " separator.
		for (IVersionControlItem item : m_items) {
			if (containsItem(item, objects)) {
				savedItems.add(item);
			} else {
				deletedItems.add(item);
				sb.append(", " + item.getDisplayName());
			}
		}
		// m_savedItems is set before the prompt, so it reflects the current checks even when the
		// user declines and the dialog stays open.
		m_savedItems = new IVersionControlItem[savedItems.size()];
		savedItems.toArray(m_savedItems);

		// substring(2) strips the leading separator: unchecked A and B build ", A, B", which is
		// shown as "A, B". No prompt appears when nothing is unchecked, and answering no returns
		// without deleting or closing.
		if (deletedItems.size() > 0 && !Core.questionDlg(NLS.bind(
				VersionControlMessages.delete_objects_prompt, sb.toString().substring(2)))) {
			return;
		}

		// Also runs, with an empty array, when every item stayed checked.
		VCUtils.deleteItem(deletedItems.toArray(new IVersionControlItem[deletedItems.size()]));

		// Closes the dialog only after the deletion call returns.
		super.okPressed();
	}

	private boolean containsItem(IVersionControlItem item, Object[] items) {
		// Matches by reference, not equals; the viewer's checked elements are the same objects it
		// was given from m_items.
		for (Object object : items) {
			if (item == object) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Null if the dialog closed without okPressed or cancelPressed running.
	 */
	public IVersionControlItem[] getSavedItems() {
		return m_savedItems;
	}

}
