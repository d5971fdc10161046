// Stand-in for the product's package services: a package version major.minor.micro.build.
package com.novell.idm.packages;

public class PackageVersion
{
    private final String m_basicVersion;
    private long m_buildId;

    /**
     * @param version "major.minor.micro" with an optional ".build" number
     */
    public PackageVersion(String version)
    {
        String[] parts = version.trim().split("\\.", 4);
        m_basicVersion = parts.length < 4 ? version.trim() : version.trim().substring(0, version.trim().lastIndexOf('.'));
        m_buildId = parts.length < 4 ? 0 : Long.parseLong(parts[3]);
    }

    public String getVersion()
    {
        return m_buildId == 0 ? m_basicVersion : m_basicVersion + "." + m_buildId;
    }

    /**
     * @return the version without the build number
     */
    public String getBasicVersion()
    {
        return m_basicVersion;
    }

    public long getBuildId()
    {
        return m_buildId;
    }

    public void setBuildId(long buildId)
    {
        m_buildId = buildId;
    }

    public int getMajorVersion()
    {
        return Integer.parseInt(m_basicVersion.split("\\.")[0]);
    }

    public int getMinorVersion()
    {
        String[] parts = m_basicVersion.split("\\.");
        return parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
    }
}
