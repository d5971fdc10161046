/*
 * Builds a preference page for scheduled polling: a polling check box, a polling interval in
 * minutes and a project-update check box, with a note under the last one. Each field editor loads
 * from and stores to the store that init sets, so init has to run before createContents. The page
 * listens to its editors. The interval editor's validity decides whether the page is valid, and a
 * change in any editor's value re-checks whether the interval field is enabled. Apply and OK write
 * all three editors to the store, and Defaults puts the registered defaults back into the widgets.
 */
package com.novell.core.versioncontrol.internal;

import com.novell.core.versioncontrol.Activator;
import com.novell.core.versioncontrol.VCConstants;
import com.novell.core.versioncontrol.svn.view.ViewMessages;
import com.novell.designer.ui.widgets.ResizeableTipLabel;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * A preference page class to add to Eclipse Preferences
 * 
 */
public class VCPreferencePage extends PreferencePage implements
        IWorkbenchPreferencePage, IPropertyChangeListener {

	/**
	 * The only editor here that can become invalid, so it alone decides the page's validity.
	 */
	private VCBufferedFieldEditor m_pollingInterval;
	private BooleanFieldEditor m_schedulePolling;
	private BooleanFieldEditor m_doProjectUpdate;
	/**
	 * Two-column parent of the polling check box and interval field; setEnabled needs the
	 * composite each editor was created in.
	 */
	Composite m_prefEditorComposite;
	/**
	 * Outer single-column composite, returned as the page's contents.
	 */
	Composite m_prefComposite;

    protected Control createContents(Composite parent) {
    	// create main composite
    	m_prefComposite = new Composite(parent, SWT.NONE);
    	m_prefComposite.setLayout(new GridLayout());
    	m_prefComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    	
    	// create preference composite and set its layout
        m_prefEditorComposite = new Composite(m_prefComposite, SWT.NONE);
        m_prefEditorComposite.setLayoutData(
        		new GridData(SWT.BEGINNING, SWT.FILL, false, false));
		GridLayout prefEditorLayout = new GridLayout(2, false);
		prefEditorLayout.horizontalSpacing = 0;
		m_prefEditorComposite.setLayout(prefEditorLayout);

		// initialize preferences
		VCPreferenceInitializer vcPreferenceInitializer = new VCPreferenceInitializer();
		// Defaults are registered before any editor loads, so load and loadDefault find values for
		// all three keys.
		vcPreferenceInitializer.initializeDefaultPreferences();
		
		// set up schedule polling label
		m_schedulePolling = new BooleanFieldEditor("com.novell.core.versioncontrol.schedulepolling",
				ViewMessages.schedule_polling,
				SWT.CHECK, m_prefEditorComposite);
		m_schedulePolling.setEnabled(true, m_prefEditorComposite );
		// The page listens so that ticking this box enables or disables the interval field
		// straight away.
		m_schedulePolling.setPropertyChangeListener(this);
        
		m_schedulePolling.setPage(this);
    	// The store must be set before load, or load has nothing to read.
    	m_schedulePolling.setPreferenceStore(getPreferenceStore()); 
		m_schedulePolling.load();
		
		// set up  main label
		Label spaceLabel = 
			new Label(m_prefEditorComposite, SWT.NONE);
		spaceLabel.setText(""); //$NON-NLS-1$
		spaceLabel.setLayoutData(
				new GridData(SWT.FILL, SWT.FILL, true, true));

		Label mainLabel = new Label(m_prefEditorComposite, SWT.NONE);
		mainLabel.setText(ViewMessages.polling_interval);
        mainLabel.setLayoutData(
        		new GridData(SWT.LEFT, 
        				SWT.CENTER, 
        				false, 
        				false
        			));
        
		// set up minimum space label
		spaceLabel = 
			new Label(m_prefEditorComposite, SWT.NONE);
		spaceLabel.setText(""); //$NON-NLS-1$
		spaceLabel.setLayoutData(
				new GridData(SWT.FILL, SWT.FILL, true, true));


		// Poll time
		m_pollingInterval = new VCBufferedFieldEditor(
				"com.novell.core.versioncontrol.pollingInterval",
				ViewMessages.polling_minutes,
				m_prefEditorComposite);
		// Values outside 1 to 1440 minutes (1440 is 24 × 60, one day) make the editor invalid.
		// That sends an IS_VALID event, and propertyChange then marks the page invalid.
		m_pollingInterval.setValidRange(1, 1440);
		m_pollingInterval.setTextLimit(VCConstants.VC_POLL_INTERVAL_FIELD_LENGTH);
		
		m_pollingInterval.setPage(this);
    	m_pollingInterval.setPreferenceStore(getPreferenceStore());
        m_pollingInterval.setPropertyChangeListener(this);
	   	m_pollingInterval.load(); 	
	   	// Runs after both loads so the field matches the loaded check state. For example, polling
	   	// saved as false leaves the interval greyed out.
	   	enablePollIntervalField();

	   	// set up minimum space label
	   	Label checkLabel =
			new Label(m_prefComposite, SWT.NONE);
	   	checkLabel.setText("");
	   	checkLabel.setLayoutData(
	   			new GridData(SWT.FILL, SWT.FILL, true, false));

		m_doProjectUpdate = new BooleanFieldEditor("com.novell.core.versioncontrol.projectUpdate",
				ViewMessages.project_update,
					SWT.CHECK, m_prefComposite);
		m_doProjectUpdate.setEnabled(true, m_prefComposite);
		m_doProjectUpdate.setPropertyChangeListener(this);
    
		m_doProjectUpdate.setPage(this);
    	m_doProjectUpdate.setPreferenceStore(getPreferenceStore());
	   	m_doProjectUpdate.load(); 	
		
	   	// text label
	   	ResizeableTipLabel infoText = 
			new ResizeableTipLabel(m_prefComposite);
		infoText.setText(ViewMessages.project_update_text);
		((GridData)infoText.getLayoutData()).horizontalIndent = 10;
		((GridData)infoText.getLayoutData()).widthHint = convertWidthInCharsToPixels(55);
        
        // Sets the page's first validity from the interval just loaded.
        checkValid();
    	return 	m_prefComposite;
	}

	/**
	 * The workbench calls this before createContents, and every editor reads and writes this
	 * store.
	 */
	public void init(IWorkbench workbench) {	
		setPreferenceStore(Activator.getDefault().getPreferenceStore());
	}
    
    protected void checkValid() {
    	setValid(m_pollingInterval.isValid());
    }
    
    /**
     * Edits stay in the widgets until this method or performOk stores them.
     */
    protected void performApply() {
    	enablePollIntervalField();
    	enableProjectLevelUpdate();
    	m_schedulePolling.store();
    	m_pollingInterval.store();
    	m_doProjectUpdate.store();
    	super.performApply();
    }
    
    protected void performDefaults() {
    	enablePollIntervalField();
    	enableProjectLevelUpdate();
    	checkValid();
    	// loadDefault only fills the widgets; nothing is stored until Apply or OK.
    	m_schedulePolling.loadDefault();
    	m_pollingInterval.loadDefault();
    	m_doProjectUpdate.loadDefault();
    	// Enablement is worked out again because the check box now shows its default, false, which
    	// greys out the interval field.
    	enablePollIntervalField();
    	enableProjectLevelUpdate();
    	super.performDefaults();
    }

	/**
	 * Same steps as performApply, then returns the superclass result so the dialog can close.
	 */
	public boolean performOk() {
    	enablePollIntervalField();
    	enableProjectLevelUpdate();
    	m_schedulePolling.store();
    	m_pollingInterval.store();
    	m_doProjectUpdate.store();
		return super.performOk();
	}
	
	/**
	 * The interval can be edited only while the polling box is ticked.
	 */
	private void enablePollIntervalField() {
		if (m_schedulePolling.getBooleanValue()) {
			m_pollingInterval.setEnabled(true, m_prefEditorComposite);
		} else {
			m_pollingInterval.setEnabled(false, m_prefEditorComposite);
		}
	}
	
	private void enableProjectLevelUpdate() {
		// Stays enabled whether checked or not, so an unchecked box can be checked again.
		m_doProjectUpdate.setEnabled(true, m_prefComposite);
	}

	public void propertyChange(PropertyChangeEvent event) {
		// When validity becomes true the page re-checks the interval, and when it becomes false
		// the page is marked invalid at once.
		if (event.getProperty().equals(FieldEditor.IS_VALID)) {
			boolean newValue = ((Boolean) event.getNewValue()).booleanValue();
			if (newValue == true) {
				checkValid();
			} else
				setValid(newValue);
		}	
		
		// VALUE events come from all three editors, but only the polling box changes the result.
		if (event.getProperty().equals(FieldEditor.VALUE)) {
			enablePollIntervalField();
		}

	}
};
