// Stand-in for the product's project model: the base of the model's objects.
package com.novell.idm.model;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;

import com.novell.core.util.JavaUtil;

/**
 * A model object whose features are those {@link Model} gives its class.
 */
public class Item extends DynamicEObjectImpl
{
    public Item()
    {
        eSetClass(Model.eClass(getClass()));
    }

    public String getName()
    {
        return (String) get("name");
    }

    public void setName(String name)
    {
        set("name", name);
    }

    /**
     * @return the name of the model class, e.g. "Driver"
     */
    public String getType()
    {
        return eClass().getName();
    }

    /**
     * @return the items this one contains
     */
    public EList<Item> getChildrenItems()
    {
        EList<Item> children = new BasicEList<Item>();
        for (EObject child : eContents())
        {
            if (child instanceof Item)
                children.add((Item) child);
        }
        return children;
    }

    /**
     * @return the dotted directory name: the name, then the item's context, or for a driver the
     *         name of its driver set
     */
    public String getDirectoryDN()
    {
        Object context = eClass().getEStructuralFeature("context") != null ? get("context")
                : eContainer() instanceof DriverSet ? ((Item) eContainer()).getDirectoryDN() : null;
        return JavaUtil.hasString((String) context) ? getName() + "." + context : getName();
    }

    protected Object get(String feature)
    {
        return eGet(eClass().getEStructuralFeature(feature));
    }

    protected void set(String feature, Object value)
    {
        eSet(eClass().getEStructuralFeature(feature), value);
    }

    @SuppressWarnings("unchecked")
    protected <T> EList<T> list(String feature)
    {
        return (EList<T>) get(feature);
    }
}
