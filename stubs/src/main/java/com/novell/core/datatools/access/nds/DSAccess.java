// Stand-in for the product's directory access: a login to the directory tree, which this stand-in
// keeps in a local XML file on this machine.
package com.novell.core.datatools.access.nds;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import com.novell.admin.common.exceptions.SPIException;
import com.novell.application.console.snapin.ObjectEntry;
import com.novell.core.util.JavaUtil;

/**
 * The tree file is named by the environment variable {@value #TREE_FILE}, else it is
 * ~/.idv-tree.xml. Its root object (class Tree) holds the DN of the tree's server in "server".
 */
public class DSAccess
{
    public static final String TREE_FILE = "IDV_TREE_FILE";

    /** The trees read in this program by file, so that all logins to a tree share its objects. */
    private static final Map<File, Document> s_trees = new HashMap<File, Document>();

    private final File m_file;
    private final Document m_tree;

    private DSAccess(File file, Document tree)
    {
        m_file = file;
        m_tree = tree;
    }

    /**
     * Logs in as the User object of the admin DN with its "password" value. Without a tree file
     * the first login creates it: the admin with this password in its containers (the last name
     * an Organization, the others Organizational Units) and a Server object for this machine.
     * 
     * @param host localhost, 127.0.0.1 or this machine's name
     * @throws DSAccessException for another host, an unreadable tree or a failed login
     */
    public static DSAccess buildDSAccess(String host, String admin, String password) throws SPIException, DSAccessException
    {
        if (!host.equalsIgnoreCase("localhost") && !host.equals("127.0.0.1") && !host.equalsIgnoreCase(localHostName()))
            throw new DSAccessException("Cannot connect to " + host + ": the directory tree is on this machine only");
        String path = System.getenv(TREE_FILE);
        File file = new File(JavaUtil.hasString(path) ? path : System.getProperty("user.home") + "/.idv-tree.xml").getAbsoluteFile();
        Document tree = s_trees.get(file);
        if (tree == null)
            tree = file.exists() ? read(file) : create(admin, password);
        s_trees.put(file, tree);
        DSAccess access = new DSAccess(file, tree);
        if (!file.exists())
            access.save();
        ObjectEntry user = DSUtil.getOEFromDN(access, admin);
        if (user == null || !"User".equals(user.getClassName()) || !user.getValues("password").contains(password))
            throw new DSAccessException("Login as " + admin + " failed: unknown user or wrong password");
        return access;
    }

    /**
     * @return the namespace of the tree; this stand-in reaches it through the access itself
     */
    public Object getNDSNamespace()
    {
        return this;
    }

    public ObjectEntry getRootOE()
    {
        return new ObjectEntry(m_tree.getDocumentElement());
    }

    /**
     * Writes the tree to its file.
     */
    public void save() throws SPIException
    {
        try
        {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            m_file.getParentFile().mkdirs();
            transformer.transform(new DOMSource(m_tree), new StreamResult(m_file));
        }
        catch (TransformerException e)
        {
            throw new SPIException("Cannot write the tree " + m_file + ": " + e.getMessage(), -1);
        }
    }

    private static Document create(String admin, String password) throws DSAccessException
    {
        Document tree = read(null);
        Element root = tree.createElement("object");
        root.setAttribute("class", "Tree");
        root.setAttribute("name", "IDVTREE");
        tree.appendChild(root);
        ObjectEntry container = new ObjectEntry(root);
        String[] names = admin.split("\\.");
        for (int i = names.length - 1; i > 0; i--)
            container = container.addChild(i == names.length - 1 ? "Organization" : "Organizational Unit", names[i]);
        container.addChild("User", names[0]).setValues("password", List.of(password));
        ObjectEntry server = container.addChild("Server", localHostName().split("\\.")[0]);
        new ObjectEntry(root).setValues("server", List.of(DSUtil.getDNFromOE(server)));
        return tree;
    }

    /**
     * @param file null for a new, empty document
     */
    private static Document read(File file) throws DSAccessException
    {
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            Document tree = file == null ? factory.newDocumentBuilder().newDocument() : factory.newDocumentBuilder().parse(file);
            dropBlanks(tree);
            return tree;
        }
        catch (ParserConfigurationException | SAXException | IOException e)
        {
            throw new DSAccessException("Cannot read the tree " + file + ": " + e.getMessage());
        }
    }

    /** Drops the line breaks and indents of the file, which saving writes again. */
    private static void dropBlanks(Node node)
    {
        for (Node child = node.getFirstChild(), next; child != null; child = next)
        {
            next = child.getNextSibling();
            if (child.getNodeType() == Node.TEXT_NODE && child.getTextContent().isBlank())
                node.removeChild(child);
            else
                dropBlanks(child);
        }
    }

    private static String localHostName()
    {
        try
        {
            return InetAddress.getLocalHost().getHostName();
        }
        catch (UnknownHostException e)
        {
            return "localhost";
        }
    }
}
