// Stand-in for the product's core model: creates its objects.
package com.novell.designer.model.impl;

import com.novell.designer.model.CString;

public class CoreModelFactoryImpl
{
    public static final CoreModelFactoryImpl eINSTANCE = new CoreModelFactoryImpl();

    public CString createCString()
    {
        return new CString();
    }
}
