package app.xml;

import java.util.Hashtable;

/**
 * One node of the tree that XmlParser builds: an element with its name, attributes and children,
 * a text node with its value, or a comment or processing instruction (empty type) with its value.
 */
public final class XmlNode
{
     public String type;
     public String name;
     public String value;
     public Hashtable attributes;
     /**
      * Null for a self-closing element, empty for an element with nothing inside, as XmlParserTest
      * checks.
      */
     public XmlBuffer children;
     
     public static XmlNode createElement()
     {
          XmlNode node = new XmlNode();
          node.type = "element";
          return node;
     }
     
     public static XmlNode createText()
     {
          XmlNode node = new XmlNode();
          node.type = "text";
          return node;
     }
     
}
