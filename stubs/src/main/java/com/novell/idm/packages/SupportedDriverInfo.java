// Stand-in for the product's package services: a driver a base package sets up.
package com.novell.idm.packages;

public class SupportedDriverInfo
{
    private final String m_displayName;

    public SupportedDriverInfo(String displayName)
    {
        m_displayName = displayName;
    }

    public String getM_displayName()
    {
        return m_displayName;
    }
}
