package unnamed;

import java.io.StringReader;
import java.util.ArrayList;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * An XML element: a name, a text and child elements. parse fills the node from the root
 * element of a document; toXml writes it back without an XML declaration. Attributes are not
 * kept, and the text is that of the element itself, trimmed.
 */
public class XmlNode {

  private String name = "";
  private String text = "";
  private ArrayList children = new ArrayList();

  public XmlNode() {
  }

  public void parse(String xml) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    Element root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
    copy(read(root), this);
  }

  private static XmlNode read(Element element) {
    XmlNode node = new XmlNode();
    node.name = element.getTagName();
    StringBuilder text = new StringBuilder();
    for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child.getNodeType() == Node.ELEMENT_NODE) {
        node.children.add(read((Element) child));
      }
      else if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
        text.append(child.getNodeValue());
      }
    }
    node.text = text.toString().trim();
    return node;
  }

  private static void copy(XmlNode from, XmlNode to) {
    to.name = from.name;
    to.text = from.text;
    to.children = new ArrayList(from.children);
  }

  /** Looks among the direct children only; the first one named so is copied into out. */
  public boolean findChild(String name, XmlNode out) {
    for (int i = 0; i < children.size(); i++) {
      XmlNode child = (XmlNode) children.get(i);
      if (child.name.equals(name)) {
        copy(child, out);
        return true;
      }
    }
    return false;
  }

  public void addChild(XmlNode child) {
    children.add(child);
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getText() {
    return text;
  }

  public void setText(String text) {
    this.text = text;
  }

  public String toXml() {
    StringBuilder xml = new StringBuilder();
    write(xml);
    return xml.toString();
  }

  private void write(StringBuilder xml) {
    xml.append('<').append(name).append('>');
    escape(text, xml);
    for (int i = 0; i < children.size(); i++) {
      ((XmlNode) children.get(i)).write(xml);
    }
    xml.append("</").append(name).append('>');
  }

  private static void escape(String text, StringBuilder xml) {
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (c == '<') {
        xml.append("&lt;");
      }
      else if (c == '>') {
        xml.append("&gt;");
      }
      else if (c == '&') {
        xml.append("&amp;");
      }
      else {
        xml.append(c);
      }
    }
  }
}
