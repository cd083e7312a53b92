package app.xml;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A list that XmlParser uses two ways: as the pieces of a split string, joined back with another
 * separator, and as the nodes of one level of the tree, whose fields are set by position.
 */
public final class XmlBuffer extends Vector
{
     
     /**
      * Replaces the contents with the pieces of text between separators; empty pieces are kept, so
      * join puts back every separator.
      */
     public void split(String text, String separator)
     {
          // separator must not be empty, or the loop never moves on. "a,,b" split on "," gives
          // "a", "" and "b"; "" gives one empty piece.
          removeAllElements();
          int start = 0;
          int at;
          while ((at = text.indexOf(separator, start)) != -1)
          {
               addElement(text.substring(start, at));
               start = at + separator.length();
          }
          addElement(text.substring(start));
     }
     
     public String join(String separator)
     {
          // An empty buffer joins to "".
          StringBuffer b = new StringBuffer();
          for (int i = 0; i < size(); ++i)
          {
               if (i > 0)
                    b.append(separator);
               b.append(elementAt(i));
          }
          return b.toString();
     }
     
     /**
      * Puts node at position i; i equal to the size appends it.
      */
     public void setNode(XmlNode node, int i)
     {
          // An index past the size throws, as setElementAt does.
          if (i == size())
               addElement(node);
          else
               setElementAt(node, i);
     }
     
     /**
      * Sets one field of the node at position i; "contents" holds its children.
      */
     public void setField(Object value, int i, String field)
     {
          // The node at i must already be set; an unknown field name changes nothing.
          XmlNode node = (XmlNode)elementAt(i);
          if (field.equals("value"))
               node.value = (String)value;
          else if (field.equals("name"))
               node.name = (String)value;
          else if (field.equals("attributes"))
               node.attributes = (Hashtable)value;
          else if (field.equals("contents"))
               node.children = (XmlBuffer)value;
     }
     
}
