// Stand-in for the product's core utility plug-in: the result of one operation on one object.
package com.novell.core.defs;

/**
 * Severity 0 success, 1 warning, 2 error, 3 fatal.
 */
public class StatusResult
{
    private static final String[] SEVERITIES = { "Success", "Warning", "Error", "Fatal" };

    private final int m_severity;
    private final String m_message;
    private final Throwable m_throwable;

    public StatusResult(int severity, String message)
    {
        this(null, severity, message, null);
    }

    public StatusResult(String objectDN, int severity, String message, Throwable t)
    {
        m_severity = severity;
        m_message = objectDN != null ? objectDN + ": " + message : message;
        m_throwable = t;
    }

    public int getSeverity()
    {
        return m_severity;
    }

    public String getSeverityString()
    {
        return SEVERITIES[m_severity];
    }

    public String getMessage()
    {
        return m_message;
    }

    public Throwable getThrowable()
    {
        return m_throwable;
    }
}
