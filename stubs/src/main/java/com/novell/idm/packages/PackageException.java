// Stand-in for the product's package services: a failed package operation.
package com.novell.idm.packages;

import java.util.ArrayList;
import java.util.List;

import com.novell.core.defs.StatusResult;

public class PackageException extends Exception
{
    private static final long serialVersionUID = 1L;

    public PackageException(String message, Throwable cause)
    {
        super(message, cause);
    }

    /**
     * @return one error result for this failure
     */
    public List<StatusResult> getStatusResults()
    {
        List<StatusResult> results = new ArrayList<StatusResult>();
        results.add(new StatusResult(null, 2, getMessage(), getCause() != null ? getCause() : this));
        return results;
    }
}
