// Stand-in for the product's project model: a package in the project's catalog.
package com.novell.idm.model;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.eclipse.emf.common.util.EList;
import org.osgi.framework.Constants;

import com.novell.idm.packages.IPackageInfo;
import com.novell.idm.packages.PackagePrompt;
import com.novell.idm.packages.PackageVersion;

/**
 * Keeps the manifest headers and prompts of the imported package bundle.
 */
public class IdmPackage extends Item implements IPackageInfo
{
    private final Map<String, Object> m_transientData = new HashMap<String, Object>();

    @Override
    public Attributes getManifest()
    {
        try
        {
            return new Manifest(new ByteArrayInputStream(((String) get("manifest")).getBytes(StandardCharsets.UTF_8)))
                    .getMainAttributes();
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    public void setManifest(Attributes headers)
    {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().putAll(headers);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try
        {
            manifest.write(out);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
        set("manifest", out.toString(StandardCharsets.UTF_8));
    }

    public void setPackageVersion(PackageVersion version)
    {
        Attributes headers = getManifest();
        headers.putValue(Constants.BUNDLE_VERSION, version.getVersion());
        setManifest(headers);
    }

    public EList<PackagePrompt> getPackagePrompts()
    {
        return list("prompts");
    }

    /**
     * @return a value kept with the package until the program ends, or null
     */
    public Object getTransientData(String key)
    {
        return m_transientData.get(key);
    }

    public void setTransientData(String key, Object value)
    {
        m_transientData.put(key, value);
    }

    /**
     * @param version the "major.minor" version the package's provisioning data is set up for
     */
    public void initProvisioningData(String version)
    {
        set("provisioningData", version);
    }
}
