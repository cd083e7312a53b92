package app.xml;

import java.util.Hashtable;

/**
 * Minimal string-based XML parser that builds an XmlNode tree under an element named ROOT. Parse
 * state is static, so one parse at a time.
 */
public final class XmlParser
{

     static int position = 0;

     static XmlBuffer buffer = new XmlBuffer();

     // Substring that takes the rest of the string when end lies past its length
     private static String safeSubstring(String str, int start, int end)
     {
          if (str.length() > end)
               return str.substring(start, end);
          else
               return str.substring(start);
     }

     /**
      * Normalises line endings, strips the XML declaration and DOCTYPE, then parses the rest as a
      * content list.
      */
     public final XmlNode parse(String a_xml)
     {
          position = 0;

          buffer = new XmlBuffer();
          ParseState state = new ParseState(this);

          XmlBuffer crossPlatformBuffer = new XmlBuffer();

          // CRLF goes first, then lone CR, so "a\r\nb\rc" becomes "a\nb\nc" without doubled
          // newlines.
          crossPlatformBuffer.split(a_xml, "\r\n");
          crossPlatformBuffer.split(crossPlatformBuffer.join("\n"), "\r");

          a_xml = crossPlatformBuffer.join("\n");

          int idx = a_xml.indexOf("<");

          // Assumes the input has a "<" with at least three characters from it; otherwise
          // substring throws.
          if (a_xml.substring(idx, idx + 3).equals("<?x") || a_xml.substring(idx, idx + 3).equals("<?X"))
          {
               a_xml = a_xml.substring(a_xml.indexOf("?>") + 2, a_xml.length());
          }

          if ((idx = a_xml.indexOf("<!DOCTYPE")) != -1)
          {
               int idx2 = a_xml.indexOf(">", idx) + 1;
               // An internal subset "[...]" can hold ">" characters, so the DOCTYPE then ends at
               // "]>" instead of the first ">".
               if (((idx = a_xml.indexOf("[", idx)) < idx2) && (idx != -1))
               {
                    idx2 = a_xml.indexOf("]>", idx) + 2;
               }
               a_xml = a_xml.substring(idx2, a_xml.length());
          }

          state.remaining = a_xml;

          XmlNode root = XmlNode.createElement();

          root.name = "ROOT";

          ParseState rootNode = parseContent(state);

          root.children = rootNode.output;

          buffer = new XmlBuffer();

          return root;
     }

     /**
      * Parses siblings until the input runs out or the closing tag of p.tagName is met; each child
      * element recurses with a fresh state.
      */
     private ParseState parseContent(ParseState p)
     {

          while (p.remaining.length() != 0)
          {

               int index = p.remaining.indexOf("<");

               // Text up to the next "<", or all remaining text, becomes one unescaped text node.
               if (index != 0)
               {
                    int occurrence = p.output.size();
                    p.output.setNode(XmlNode.createText(), occurrence);

                    if (index == -1)
                    {
                         p.output.setField(unescape(p.remaining), occurrence, "value");
                         p.remaining = "";
                    }
                    else
                    {
                         p.output.setField(unescape(safeSubstring(p.remaining, 0, index)), occurrence, "value");
                         p.remaining = safeSubstring(p.remaining, index, p.remaining.length());
                    }
               }
               else
               {
                    // Processing instructions and comments are kept as nodes with an empty type
                    // string.
                    if (safeSubstring(p.remaining, 1, 2).equals("?"))
                    {

                         int occurrence = p.output.size();

                         index = p.remaining.indexOf("?>");
                         String text = safeSubstring(p.remaining, 2, index);

                         XmlNode node = new XmlNode();
                         node.type = new String();
                         p.output.setNode(node, occurrence);
                         p.output.setField(text, occurrence, "value");

                         p.remaining = safeSubstring(p.remaining, index + 2, p.remaining.length());

                    }
                    else if (safeSubstring(p.remaining, 1, 4).equals("!--"))
                    {

                         int occurrence = p.output.size();

                         index = p.remaining.indexOf("-->");
                         String text = safeSubstring(p.remaining, 4, index);

                         XmlNode node = new XmlNode();
                         node.type = new String();
                         p.output.setNode(node, occurrence);
                         p.output.setField(text, occurrence, "value");

                         p.remaining = safeSubstring(p.remaining, index + 3, p.remaining.length());

                    }
                    else if (safeSubstring(p.remaining, 1, 9).equals("![CDATA["))
                    {
                         int occurrence = p.output.size();

                         index = p.remaining.indexOf("]]>");
                         String text = safeSubstring(p.remaining, 9, index);

                         p.output.setNode(XmlNode.createText(), occurrence);
                         p.output.setField(text, occurrence, "value");

                         p.remaining = safeSubstring(p.remaining, index + 3, p.remaining.length());

                    }
                    else if ((safeSubstring(p.remaining, 1, p.tagName.length() + 3).equals("/" + p.tagName + ">"))
                      || (trimName(safeSubstring(p.remaining, 1, p.tagName.length() + 3)).equals("/" + p.tagName)))
                    {
                         // Skips the length of "</name>"; a closing tag with extra whitespace
                         // leaves its tail in the remaining input.
                         p.remaining = safeSubstring(p.remaining, p.tagName.length() + 3, p.remaining.length());
                         p.tagName = "";

                         return p;
                    }
                    else
                    {
                         index = p.remaining.indexOf(">");

                         // A "/" right before ">" marks an empty element; index is moved back so
                         // the slash is left out of the tag text.
                         boolean isSelfClosing =
                           safeSubstring(p.remaining, index - 1, index).equals("/");

                         if (isSelfClosing)
                         {
                              index--;
                         }

                         String element_content = safeSubstring(p.remaining, 1, index);

                         XmlBuffer b = new XmlBuffer();

                         // Newlines and tabs become spaces so the first space always splits the
                         // name from the attributes.
                         b.split(element_content, "\n");

                         b.split(b.join(" "), "\t");

                         element_content = b.join(" ");


                         String tagName;
                         String tagAttributes;
                         {

                              String a_element_content = element_content;

                              tagAttributes = new String();
                              int temp_id;

                              if ((temp_id = a_element_content.indexOf(" ")) != -1)
                              {
                                   tagName = a_element_content.substring(0, temp_id);
                                   tagAttributes = a_element_content.substring(temp_id + 1, a_element_content.length());
                              }
                              else
                              {
                                   tagName = a_element_content;
                              }
                         }

                         int occurrence = p.output.size();

                         p.output.setNode(XmlNode.createElement(), occurrence);
                         p.output.setField(trimName(tagName), occurrence, "name");

                         if (tagAttributes.length() > 0)
                         {
                              p.output.setField(this.parseAttributes(tagAttributes), occurrence, "attributes");
                         }

                         if (!isSelfClosing)
                         {
                              ParseState sub = new ParseState(this);
                              sub.remaining = safeSubstring(p.remaining, index + 1, p.remaining.length());
                              sub.tagName = tagName;

                              ParseState temp = parseContent(sub);

                              p.output.setField(temp.output, occurrence, "contents");

                              p.remaining = temp.remaining;
                         }
                         else
                         {
                              // index was moved back by one, so +2 skips both "/" and ">".
                              p.remaining = safeSubstring(p.remaining, index + 2, p.remaining.length());
                         }
                    }
               }
          }

          return p;
     }

     /**
      * Reads name=quoted-value pairs until no "=" is left; each value ends at the next copy of its
      * opening quote. A later duplicate name overwrites the earlier one.
      */
     private Hashtable parseAttributes(String p)
     {
          Hashtable hashtable = new Hashtable();

          while (true)
          {

               int index = p.indexOf("=");

               if ((p.length() != 0) && (index != -1))
               {
                    String text;
                    int index1 = p.indexOf("'");
                    int index2 = p.indexOf("\"");
                    int index3 = 0;

                    text = new String();

                    // Use whichever quote character appears first
                    if (((index1 < index2) && (index1 != -1)) || (index2 == -1))
                    {
                         index3 = index1;
                         text = "'";
                    }

                    if (((index2 < index1) || (index1 == -1)) && (index2 != -1))
                    {
                         index3 = index2;
                         text = "\"";
                    }

                    int index4 = p.indexOf(text, index3 + 1);

                    String value = p.substring(index3 + 1, index4);

                    hashtable.put(trimName(p.substring(0, index)), unescape(value));

                    p = p.substring(index4 + 1, p.length());
               }
               else
               {
                    break;
               }
          }

          return hashtable;
     }

     /**
      * Removes every newline, space and tab, not only leading and trailing ones.
      */
     private static String trimName(String s)
     {

          XmlBuffer b = new XmlBuffer();

          b.split(s, "\n");

          b.split(b.join(""), " ");

          b.split(b.join(""), "\t");

          s = b.join("");

          return s;
     }

     /**
      * "&amp;" is replaced last so "&amp;lt;" turns into "&lt;" and is not unescaped twice.
      */
     private static String unescape(String s)
     {
          XmlBuffer b = new XmlBuffer();

          b.split(s, "&lt;");
          b.split(b.join("<"), "&gt;");
          b.split(b.join(">"), "&quot;");
          b.split(b.join("\""), "&apos;");
          b.split(b.join("'"), "&amp;");

          s = b.join("&");

          return s;
     }
}
