// Stand-in for the product's package services: orders package files named <name>_<version>.jar.
package com.novell.idm.packages;

public class ComparablePackageName implements Comparable<ComparablePackageName>
{
    private final String m_name;
    private final String m_version;
    private String m_fileName;

    /**
     * @throws IllegalArgumentException if the name has no "_version" part
     */
    public ComparablePackageName(String fileName)
    {
        int i = fileName.lastIndexOf('_');
        if (i < 1)
            throw new IllegalArgumentException("expected <name>_<version>.jar");
        m_name = fileName.substring(0, i);
        m_version = fileName.substring(i + 1);
    }

    @Override
    public int compareTo(ComparablePackageName other)
    {
        int c = m_name.compareTo(other.m_name);
        return c != 0 ? c : m_version.compareTo(other.m_version);
    }

    public String getFileName()
    {
        return m_fileName;
    }

    public void setFileName(String fileName)
    {
        m_fileName = fileName;
    }
}
