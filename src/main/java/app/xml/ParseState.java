/*
 * Holds one parse level: unparsed input, the nodes collected so far and the tag name it must
 * close.
 */
package app.xml;

final class ParseState
{
     public String remaining = new String();
     public XmlBuffer output = new XmlBuffer();
     public String tagName = new String();

     public ParseState(XmlParser p)
     {
     }

}
