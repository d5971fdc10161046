/*
 * Pairs a display label with a visibility flag, both fixed in the constructor, as returned by
 * IVersionControlContentProvider.getDisplayName.
 */
package com.novell.core.versioncontrol.api;

public final class VCDisplayNameStruct
{
    private String m_displayLabel;

    private boolean m_isVisible;

    public VCDisplayNameStruct(String displayLabel, boolean isVisible)
    {
        m_displayLabel = displayLabel;
        m_isVisible = isVisible;
    }

    public String getDisplayName()
    {
        return m_displayLabel;
    }

    public boolean isVisible()
    {
        return m_isVisible;
    }
}
