// Stand-in for the product's package services: a prompt of a package and its answers.
package com.novell.idm.packages;

import com.novell.idm.model.Item;

/**
 * The answers are global configuration values (GCVs):
 * &lt;gcvs&gt;&lt;gcv name="..." display-name="..." type="string|integer|boolean"&gt;value&lt;/gcv&gt;...&lt;/gcvs&gt;.
 */
public class PackagePrompt extends Item
{
    public String getGCVResponses()
    {
        return (String) get("gcvResponses");
    }

    public void setGCVResponses(String xml)
    {
        set("gcvResponses", xml);
    }
}
