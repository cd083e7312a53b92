/*
 * Feeds XmlParser strings holding each kind of markup the views file may use and checks the tree
 * through the node fields, with at reading one child of a level.
 */
package app.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class XmlParserTest
{
     
     private static XmlNode at(XmlBuffer nodes, int i)
     {
          return (XmlNode)nodes.elementAt(i);
     }
     
     @Test
     public void parsesTheViewsFileKinds()
     {
          XmlNode root = new XmlParser().parse("<?xml version=\"1.0\"?>\r\n<!DOCTYPE v [<!ENTITY x \"y\">]>"
            + "<v a='1 &amp; 2' b=\"&lt;q&gt;\"><!-- note --><?pi data?><w\tid=\"k\"/>"
            + "t &quot;x&quot;<![CDATA[<raw> &amp;]]><e></e></v>");
          // Everything sits under a node named ROOT; the prolog and DOCTYPE add no children, so v
          // is its only child.
          assertEquals("ROOT", root.name);
          assertEquals(1, root.children.size());
          XmlNode v = at(root.children, 0);
          assertEquals("element", v.type);
          assertEquals("v", v.name);
          assertEquals("1 & 2", v.attributes.get("a"));
          assertEquals("<q>", v.attributes.get("b"));
          assertEquals(6, v.children.size());
          // Comments and processing instructions come back with an empty type, keeping their inner
          // text without the markers.
          assertEquals("", at(v.children, 0).type);
          assertEquals(" note ", at(v.children, 0).value);
          assertEquals("", at(v.children, 1).type);
          assertEquals("pi data", at(v.children, 1).value);
          XmlNode w = at(v.children, 2);
          assertEquals("w", w.name);
          assertEquals("k", w.attributes.get("id"));
          // A self-closing element has null children, while the written-out empty e gets an empty
          // list.
          assertNull(w.children);
          assertEquals("text", at(v.children, 3).type);
          assertEquals("t \"x\"", at(v.children, 3).value);
          // CDATA text is kept as written, its &amp; left unescaped.
          assertEquals("<raw> &amp;", at(v.children, 4).value);
          assertEquals("e", at(v.children, 5).name);
          assertEquals(0, at(v.children, 5).children.size());
     }
     
     /**
      * "&amp;lt;" unescapes once, to "&lt;"; line ends of all kinds become "\n".
      */
     @Test
     public void unescapesOnceAndNormalisesLineEnds()
     {
          XmlNode root = new XmlParser().parse("<a>&amp;lt;\r\n\rb</a>");
          // The \r\n pair and the lone \r each become one \n, giving two line ends before b.
          assertEquals("&lt;\n\nb", at(at(root.children, 0).children, 0).value);
     }
     
}
