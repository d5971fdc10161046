// Stand-in for the product's project model: the EMF package of the model classes (saved as XMI).
package com.novell.idm.model;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.impl.EFactoryImpl;

import com.novell.designer.model.CString;
import com.novell.idm.packages.PackagePrompt;

/**
 * Each row: the class, its super class, then its features: "name" is a string, "name:EInt" an
 * int, "name:Class" a reference, "*name:Class" a list of references, "+name:Class" a list of
 * contained objects.
 */
public final class Model
{
    public static final EPackage PACKAGE = EcoreFactory.eINSTANCE.createEPackage();

    private static final Object[][] CLASSES = {
        { Item.class, null, "name" },
        { Domain.class, Item.class, "+domainItems:Item" },
        { IdentityVault.class, Item.class, "host", "userName", "password", "+driverSets:DriverSet",
            "*installedPackages:IdmPackage", "*servers:Server" },
        { DriverSet.class, Item.class, "context", "logLimit:EInt", "+servers:Server",
            "*installedPackages:IdmPackage", "+drivers:Driver" },
        { Driver.class, Item.class, "javaModule", "application:Application",
            "*installedPackages:IdmPackage", "+securityEquivalences:CString" },
        { Server.class, Item.class, "context" },
        { Application.class, Item.class, "type" },
        { IdmCatalog.class, Item.class, "+packages:IdmPackage" },
        { IdmPackage.class, Item.class, "manifest", "provisioningData", "+prompts:PackagePrompt" },
        { PackagePrompt.class, Item.class, "gcvResponses" },
        { CString.class, Item.class, "value" } };

    static
    {
        PACKAGE.setName("model");
        PACKAGE.setNsPrefix("model");
        PACKAGE.setNsURI("urn:stubs:idm-model");
        PACKAGE.setEFactoryInstance(new EFactoryImpl()
        {
            @Override
            public EObject create(EClass eClass)
            {
                try
                {
                    return (EObject) eClass.getInstanceClass().getConstructor().newInstance();
                }
                catch (ReflectiveOperationException e)
                {
                    throw new IllegalArgumentException(eClass.getName(), e);
                }
            }
        });
        for (Object[] row : CLASSES)
        {
            EClass eClass = EcoreFactory.eINSTANCE.createEClass();
            eClass.setName(((Class<?>) row[0]).getSimpleName());
            eClass.setInstanceClass((Class<?>) row[0]);
            eClass.setAbstract(row[1] == null);
            PACKAGE.getEClassifiers().add(eClass);
        }
        for (Object[] row : CLASSES)
        {
            EClass eClass = eClass((Class<?>) row[0]);
            if (row[1] != null)
                eClass.getESuperTypes().add(eClass((Class<?>) row[1]));
            for (int i = 2; i < row.length; i++)
            {
                String[] spec = ((String) row[i]).split(":");
                String name = spec[0].replaceFirst("^[+*]", "");
                EClassifier type = spec.length == 1 ? EcorePackage.Literals.ESTRING
                        : PACKAGE.getEClassifier(spec[1]) != null ? PACKAGE.getEClassifier(spec[1])
                        : EcorePackage.eINSTANCE.getEClassifier(spec[1]);
                EStructuralFeature feature = type instanceof EClass
                        ? EcoreFactory.eINSTANCE.createEReference() : EcoreFactory.eINSTANCE.createEAttribute();
                if (feature instanceof EReference)
                    ((EReference) feature).setContainment(spec[0].startsWith("+"));
                feature.setName(name);
                feature.setEType(type);
                if (!name.equals(spec[0]))
                    feature.setUpperBound(EStructuralFeature.UNBOUNDED_MULTIPLICITY);
                eClass.getEStructuralFeatures().add(feature);
            }
        }
    }

    static EClass eClass(Class<?> c)
    {
        return (EClass) PACKAGE.getEClassifier(c.getSimpleName());
    }
}
