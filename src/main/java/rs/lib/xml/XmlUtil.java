package rs.lib.xml;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XmlUtil {

    /** The attribute's value, null when the element is null or has no such attribute. */
    public static String getAttribute(Element element, String name) {
        if (element == null || !element.hasAttribute(name)) return null;
        return element.getAttribute(name);
    }

    /** The attribute of the element's first child of the given tag, null when either is missing. */
    public static String getAttribute(Element element, String childName, String name) {
        return getAttribute(getChild(element, childName, false), name);
    }

    /**
     * The first direct child element of the given tag. When there is none it is null, or, with
     * create, a new empty child appended to the element.
     */
    public static Element getChild(Element element, String name, boolean create) {
        if (element == null) return null;
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE && name.equals(node.getNodeName())) {
                return (Element) node;
            }
        }
        if (!create) return null;
        Element child = element.getOwnerDocument().createElement(name);
        element.appendChild(child);
        return child;
    }

    /** The element as XML text, null for a null element. */
    public static String format(Element element) {
        if (element == null) return null;
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(element), new StreamResult(writer));
            return writer.toString();
        } catch (TransformerException e) {
            throw new RuntimeException(e);
        }
    }
}
