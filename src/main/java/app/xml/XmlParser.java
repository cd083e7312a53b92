/*
 * Small recursive reader that turns a string into an XmlNode tree under a synthetic element named
 * "ROOT". parse normalises line endings to \n and strips a leading <?x declaration and a DOCTYPE,
 * including any internal subset. parseContent then consumes the text from the front, emitting
 * text, processing-instruction, comment, CDATA and element nodes into an XmlBuffer. Each element
 * that is not self-closing recurses with a fresh ParseState whose tagName is the expected close
 * tag. That call returns when it meets the close tag and hands back the rest of the input.
 * Attributes go into a Hashtable, and text and attribute values are unescaped for the five
 * predefined entities.
 */
package app.xml;

import java.util.Hashtable;

public final class XmlParser
{

     /**
      * Both static fields are shared by all parser instances; parse replaces buffer at its start
      * and again at its end.
      */
     static int position = 0;

     static XmlBuffer buffer = new XmlBuffer();

     // Substring that takes the rest of the string when end lies past its length
     private static String safeSubstring(String str, int start, int end)
     {
          // When end is at or past the length, the rest is returned, so ("abc", 1, 5) gives "bc".
          if (str.length() > end)
               return str.substring(start, end);
          else
               return str.substring(start);
     }

     public final XmlNode parse(String xml)
     {
          position = 0;

          buffer = new XmlBuffer();
          ParseState state = new ParseState(this);

          XmlBuffer crossPlatformBuffer = new XmlBuffer();

          // Splitting on \r\n and rejoining with \n, then doing the same for a lone \r, turns
          // "a\r\nb\rc" into "a\nb\nc".
          crossPlatformBuffer.split(xml, "\r\n");
          crossPlatformBuffer.split(crossPlatformBuffer.join("\n"), "\r");

          xml = crossPlatformBuffer.join("\n");

          int idx = xml.indexOf("<");

          // Only the three characters at the first "<" are tested, so both <?xml and <?XML
          // declarations are dropped up to their ?>.
          if (xml.substring(idx, idx + 3).equals("<?x") || xml.substring(idx, idx + 3).equals("<?X"))
          {
               xml = xml.substring(xml.indexOf("?>") + 2, xml.length());
          }

          if ((idx = xml.indexOf("<!DOCTYPE")) != -1)
          {
               int idx2 = xml.indexOf(">", idx) + 1;
               // If a [ opens before the DOCTYPE's first >, the cut moves to the ]> after it, so
               // <!DOCTYPE a [<!ENTITY x "y">]> is removed whole and not cut at the entity's >.
               if (((idx = xml.indexOf("[", idx)) < idx2) && (idx != -1))
               {
                    idx2 = xml.indexOf("]>", idx) + 2;
               }
               xml = xml.substring(idx2, xml.length());
          }

          state.remaining = xml;

          XmlNode root = XmlNode.createElement();

          // The top-level nodes become the children of this synthetic element.
          root.name = "ROOT";

          root.children = parseContent(state).output;

          buffer = new XmlBuffer();

          return root;
     }

     /**
      * Loops until the input is used up or the close tag for p.tagName is met; each pass consumes
      * one construct from the front of p.remaining and appends it at index size() of p.output.
      */
     private ParseState parseContent(ParseState p)
     {

          while (p.remaining.length() != 0)
          {

               int index = p.remaining.indexOf("<");

               // Text up to the next < becomes a text node; when no < is left, the whole rest is
               // text.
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
                    // Processing instruction: the text between <? and ?> is stored as the value of
                    // a plain XmlNode.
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

                         // Comment: the offset 4 skips the four characters of <!--, and 3 skips
                         // -->.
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
                         // CDATA content becomes a text node without unescaping; the offset 9
                         // skips <![CDATA[.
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
                         p.remaining = safeSubstring(p.remaining, p.tagName.length() + 3, p.remaining.length());
                         p.tagName = "";

                         return p;
                    }
                    else
                    {
                         // Start tag: a / just before > marks it as self-closing, and index steps
                         // back so that the / stays out of the element text.
                         index = p.remaining.indexOf(">");

                         boolean isSelfClosing =
                           safeSubstring(p.remaining, index - 1, index).equals("/");

                         if (isSelfClosing)
                         {
                              index--;
                         }

                         String elementContent = safeSubstring(p.remaining, 1, index);

                         XmlBuffer b = new XmlBuffer();

                         // Newlines and tabs inside the tag become spaces, so the first space
                         // separates the name from the attributes.
                         b.split(elementContent, "\n");

                         b.split(b.join(" "), "\t");

                         elementContent = b.join(" ");


                         String tagName;
                         String tagAttributes;
                         {
                              tagAttributes = new String();
                              int spaceIndex;

                              if ((spaceIndex = elementContent.indexOf(" ")) != -1)
                              {
                                   tagName = elementContent.substring(0, spaceIndex);
                                   tagAttributes = elementContent.substring(spaceIndex + 1, elementContent.length());
                              }
                              else
                              {
                                   tagName = elementContent;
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
                              // The child parse starts just after > and knows the name it must
                              // close; its leftover input becomes this level's input.
                              ParseState sub = new ParseState(this);
                              sub.remaining = safeSubstring(p.remaining, index + 1, p.remaining.length());
                              sub.tagName = tagName;

                              ParseState parsed = parseContent(sub);

                              p.output.setField(parsed.output, occurrence, "contents");

                              p.remaining = parsed.remaining;
                         }
                         else
                         {
                              // From the stepped-back index, index + 2 skips both characters of
                              // "/>".
                              p.remaining = safeSubstring(p.remaining, index + 2, p.remaining.length());
                         }
                    }
               }
          }

          return p;
     }

     /**
      * Repeats while an = remains: the key is the text before = with its whitespace removed, and
      * the value lies between the first quote character found and the next one of the same kind,
      * so a='1' b="2" gives a→1 and b→2.
      */
     private Hashtable parseAttributes(String attributes)
     {
          Hashtable hashtable = new Hashtable();

          while (true)
          {

               int index = attributes.indexOf("=");

               if ((attributes.length() != 0) && (index != -1))
               {
                    String quote;
                    int singleQuote = attributes.indexOf("'");
                    int doubleQuote = attributes.indexOf("\"");
                    int openQuote = 0;

                    quote = new String();

                    // Use whichever quote character appears first
                    if (((singleQuote < doubleQuote) && (singleQuote != -1)) || (doubleQuote == -1))
                    {
                         openQuote = singleQuote;
                         quote = "'";
                    }

                    if (((doubleQuote < singleQuote) || (singleQuote == -1)) && (doubleQuote != -1))
                    {
                         openQuote = doubleQuote;
                         quote = "\"";
                    }

                    int closeQuote = attributes.indexOf(quote, openQuote + 1);

                    String value = attributes.substring(openQuote + 1, closeQuote);

                    hashtable.put(trimName(attributes.substring(0, index)), unescape(value));

                    // Dropping the parsed pair lets the next pass see the following attribute.
                    attributes = attributes.substring(closeQuote + 1, attributes.length());
               }
               else
               {
                    break;
               }
          }

          return hashtable;
     }

     /**
      * Removes every newline, space and tab, not only those at the ends, so " my tag " gives
      * "mytag".
      */
     private static String trimName(String s)
     {

          XmlBuffer b = new XmlBuffer();

          b.split(s, "\n");

          b.split(b.join(""), " ");

          b.split(b.join(""), "\t");

          return b.join("");
     }

     /**
      * "&amp;" is replaced last so "&amp;lt;" turns into "&lt;" and is not unescaped twice.
      */
     private static String unescape(String s)
     {
          XmlBuffer b = new XmlBuffer();

          // Each entity is split out and the pieces are rejoined with its character, so
          // "a&lt;b&amp;c" becomes "a<b&c".
          b.split(s, "&lt;");
          b.split(b.join("<"), "&gt;");
          b.split(b.join(">"), "&quot;");
          b.split(b.join("\""), "&apos;");
          b.split(b.join("'"), "&amp;");

          return b.join("&");
     }
}
