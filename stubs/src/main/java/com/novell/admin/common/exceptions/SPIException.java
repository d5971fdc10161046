// Stand-in for the directory administration library: a failed directory call.
package com.novell.admin.common.exceptions;

public class SPIException extends Exception
{
    private static final long serialVersionUID = 1L;

    private final int m_errorCode;

    public SPIException(String message, int errorCode)
    {
        super(message);
        m_errorCode = errorCode;
    }

    public int getErrorCode()
    {
        return m_errorCode;
    }
}
