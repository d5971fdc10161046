// Stand-in for the product's model services: item types, directory access of items, GCV checks.
package com.novell.idm;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.novell.core.datatools.access.nds.DSAccess;
import com.novell.core.defs.StatusResult;
import com.novell.core.util.NLS;
import com.novell.idm.model.Driver;
import com.novell.idm.model.IdentityVault;
import com.novell.idm.model.Item;
import com.novell.nds.dirxml.engine.gcv.GCVException;

public class IdmModel
{
    private static final String[] GCV_ERRORS = { "{0} must be a whole number", "{0} must be true or false" };

    /**
     * @return the type code of the item's model class
     */
    public static int mapItemToType(Item item)
    {
        return item.eClass().getClassifierID();
    }

    /**
     * @return access to the directory of the driver's identity vault, with the vault's host and
     *         credentials
     */
    public static DSAccess getItemDSAccess(Driver driver) throws Exception
    {
        IdentityVault vault = (IdentityVault) driver.getDriverSet().eContainer();
        return DSAccess.buildDSAccess(vault.getHost(), vault.getUserName(), vault.getPassword());
    }

    public static StatusResult getItemDSAccessError(Driver driver, Exception e)
    {
        return new StatusResult(driver.getDirectoryDN(), 2, e.getMessage(), e);
    }

    /**
     * Checks each &lt;gcv&gt; value against its type (integer, boolean; others take any text).
     * 
     * @param collectNames if true, info gets each GCV's name mapped to its display name
     * @throws GCVException for the first value that does not fit its type
     */
    public static void validateGCVData(Document doc, boolean collectNames, Map<String, String> info) throws GCVException
    {
        NodeList gcvs = doc.getElementsByTagName("gcv");
        for (int i = 0; i < gcvs.getLength(); i++)
        {
            Element gcv = (Element) gcvs.item(i);
            String name = gcv.getAttribute("name");
            String value = gcv.getTextContent().trim();
            if (collectNames)
                info.put(name, gcv.getAttribute("display-name"));
            int code = "integer".equals(gcv.getAttribute("type")) && !value.matches("-?\\d+") ? 1
                    : "boolean".equals(gcv.getAttribute("type")) && !value.matches("true|false") ? 2 : 0;
            if (code != 0)
                throw new GCVException(name, code, getGCVErrorDesc(code, name) + ", not \"" + value + "\"");
        }
    }

    public static String getGCVErrorDesc(int code, String valueName)
    {
        return NLS.bind(GCV_ERRORS[code - 1], valueName);
    }
}
