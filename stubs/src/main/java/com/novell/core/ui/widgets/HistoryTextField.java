// Stand-in for the product's core utility plug-in: an editable combo that offers the texts saved
// before under its history id (in the core plug-in's preference store).
package com.novell.core.ui.widgets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

import com.novell.core.CorePlugin;

public class HistoryTextField extends Composite
{
    private static final int MAX_ENTRIES = 10;

    private final String m_historyId;
    private final Combo m_combo;

    public HistoryTextField(Composite parent, String historyId)
    {
        super(parent, SWT.NONE);
        setLayout(new FillLayout());
        m_historyId = historyId;
        m_combo = new Combo(this, SWT.DROP_DOWN);
        m_combo.setItems(getHistory().toArray(new String[0]));
    }

    /** The saved texts, newest first. */
    private List<String> getHistory()
    {
        String saved = store().getString(m_historyId);
        return new ArrayList<String>(saved.isEmpty() ? List.of() : Arrays.asList(saved.split("\n"))); //$NON-NLS-1$
    }

    private static IPreferenceStore store()
    {
        return CorePlugin.getInstance().getPreferenceStore();
    }

    public Combo getComboControl()
    {
        return m_combo;
    }

    public String getText()
    {
        return m_combo.getText();
    }

    public void setText(String text)
    {
        m_combo.setText(text);
    }

    /** Puts the current text at the top of the history, which keeps the newest ten. */
    public void saveToHistory()
    {
        String text = getText();
        if (text.trim().isEmpty())
            return;
        List<String> history = getHistory();
        history.remove(text);
        history.add(0, text);
        if (history.size() > MAX_ENTRIES)
            history = history.subList(0, MAX_ENTRIES);
        store().setValue(m_historyId, String.join("\n", history)); //$NON-NLS-1$
        m_combo.setItems(history.toArray(new String[0]));
        m_combo.setText(text);
    }
}
