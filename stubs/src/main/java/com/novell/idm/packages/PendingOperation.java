// Stand-in for the product's package services: a package operation to be done on a target.
package com.novell.idm.packages;

import com.novell.idm.model.IdmPackage;
import com.novell.idm.model.Item;

/**
 * Operations: 0 keep, 1 install, 3 upgrade, 4 downgrade.
 */
public class PendingOperation
{
    private final Item m_target;
    private final IdmPackage m_initialPackage;
    private IdmPackage m_package;
    private int m_operation;

    /**
     * @param installed the package now on the target
     */
    public PendingOperation(Item target, IdmPackage installed)
    {
        m_target = target;
        m_initialPackage = installed;
        m_package = installed;
    }

    public PendingOperation(Item target, String packageId, int operation, IdmPackage pkg)
    {
        m_target = target;
        m_initialPackage = null;
        m_package = pkg;
        m_operation = operation;
    }

    public int getOperation()
    {
        return m_operation;
    }

    public void setOperation(int operation)
    {
        m_operation = operation;
    }

    public IdmPackage getIdmPackage()
    {
        return m_package;
    }

    public void setIdmPackage(IdmPackage pkg)
    {
        m_package = pkg;
    }

    public IdmPackage getInitialIdmPackage()
    {
        return m_initialPackage;
    }
}
