// Stand-in for the directory engine's GCV library: a global configuration value that is not valid.
package com.novell.nds.dirxml.engine.gcv;

public class GCVException extends Exception
{
    private static final long serialVersionUID = 1L;

    private final String m_valueName;
    private final int m_code;

    /**
     * @param code 1 not a whole number, 2 not a boolean
     */
    public GCVException(String valueName, int code, String message)
    {
        super(message);
        m_valueName = valueName;
        m_code = code;
    }

    public String getValueName()
    {
        return m_valueName;
    }

    public int getCode()
    {
        return m_code;
    }
}
