// Stand-in for the product's core utility plug-in: XML parse failure.
package com.novell.core.exceptions;

public class ParseException extends Exception
{
    private static final long serialVersionUID = 1L;

    public ParseException(String message)
    {
        super(message);
    }
}
