// Stand-in for the product's project model: the root of a project's model.
package com.novell.idm.model;

import org.eclipse.emf.common.util.EList;

/**
 * Holds the identity vaults and the applications of a project.
 */
public class Domain extends Item
{
    public EList<Item> getDomainItems()
    {
        return list("domainItems");
    }
}
