// Stand-in for the product's core model: a string value in the model.
package com.novell.designer.model;

import com.novell.idm.model.Item;

public class CString extends Item
{
    public String getValue()
    {
        return (String) get("value");
    }

    public void setValue(String value)
    {
        set("value", value);
    }
}
