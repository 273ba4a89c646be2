package com.cymelia.mobileprint;

import android.util.Xml;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import com.valmelix.logger.Logger;

import org.xmlpull.v1.XmlSerializer;

/**
 * Writes XCPT job attributes as an XPIF XML document wrapped in PJL commands.
 */
public class XcptSerializer
{
    XmlSerializer serializer = null;
    boolean pjlPrefix = true;
    IppAttribute root = null;

    /**
     * Initialize the serializer at the specified destination.
     * 
     * @throws IOException
     * @throws IllegalStateException
     * @throws IllegalArgumentException
     */
    public XcptSerializer(Writer writer) throws IllegalArgumentException, IllegalStateException, IOException
    {
        writer.append((char)0x1B); // ESC, first character of the PJL universal exit language command

        // Attached after the ESC, so that character comes before everything the serializer writes,
        // including the header's "%-12345X".
        serializer = Xml.newSerializer();
        serializer.setOutput(writer);
    }

    public void writeDocument(List<XcptAttribute> attrs) throws IllegalArgumentException, IllegalStateException, IOException
    {
        // The tree must exist before anything is written. The header, the single root node and the
        // footer are then written in that order.
        buildTree(attrs);
        writeHeader();
        writeNode(root);
        writeFooter();
    }

    /**
     * Construct the tree structure of attributes.
     */
    private void buildTree(List<XcptAttribute> attrs)
    {
        AttributeFactory factory = new AttributeFactory();
        IppAttribute leaf;
        // Each call starts from a new document root. An empty list writes only the root element.
        root = new XpifDocumentAttribute();

        for (XcptAttribute xcptAttribute : attrs)
        {
            Logger.i("XCPTGenerator", "Searching for attr " + xcptAttribute.attributeType);
            leaf = factory.createAttribute(xcptAttribute);

            // Insert the attribute under the first node in the tree whose
            // value type matches its group type. If there is none, wrap it in
            // a new parent of its group type and try again with that parent.
            while(true)
            {
                if(!insertIntoTree(leaf, root))
                {
                    // Each wrap moves one level up the group chain. For example, a
                    // StaplingValueAttribute with no Stapling-type node yet is wrapped in a new
                    // parent of the Stapling value type and retried.
                    IppAttribute parent = factory.createAttributeOfType(leaf.getGroupType());
                    parent.getChildren().add(leaf);
                    // The leaf's siblings move under the new parent as well.
                    moveChildren(leaf, parent);
                    leaf = parent;
                    continue;
                }
                break;
            }
        }
    }

    /**
     * Recursive function to insert the specified IppAttribute into the first node
     * in {@code attrTreeRoot} which has a value type matching {@link IppAttribute#getGroupType()}.
     * 
     * @return true if a parent was found
     */
    private boolean insertIntoTree(IppAttribute attr, IppAttribute attrTreeRoot)
    {
        // Depth-first search where the first matching node wins. The attribute is appended after
        // that node's existing children.
        boolean foundParent = false;

        if(attr!=null && attrTreeRoot!=null)
        {
            if(attr.getGroupType()==attrTreeRoot.getValueType())
            {
                foundParent = true;
                attrTreeRoot.getChildren().add(attr);

                // Move the new attribute's siblings to be under the parent.
                moveChildren(attr, attrTreeRoot);

                Logger.i("insertIntoAttrTree", "Found parent "+ attrTreeRoot.getValueType() + " for attr "+ attr.getValueType());
            }
            else
            {
                List<IppAttribute> children = attrTreeRoot.getChildren();
                // Only types that create a children list in their constructor, such as
                // ClientDefaultAttributes and FinishingsAttribute, can hold children.
                if(children!=null)
                    for (IppAttribute child : children)
                    {
                        foundParent = insertIntoTree(attr, child);
                        if(foundParent)
                            break;
                    }
            }
        }
        return foundParent;
    }

    /**
     * Insert the siblings of {@code attr} into the tree below {@code destAttr}.
     * @param attr node with siblings
     * @param destAttr node to insert the siblings under
     */
    private void moveChildren(IppAttribute attr, IppAttribute destAttr)
    {
        // A sibling that finds no matching node at or below destAttr is not added anywhere.
        ArrayList<IppAttribute> xSelectorAttributes = attr.getSiblings();
        if(xSelectorAttributes!=null)
            for (IppAttribute xSelectorAttribute : xSelectorAttributes)
            {
                insertIntoTree(xSelectorAttribute, destAttr);
            }
    }

    private void writeNode(IppAttribute attr) throws IllegalArgumentException, IllegalStateException, IOException
    {
        writeStartTag(attr);
        writeContent(attr);
        writeEndTag(attr);
    }


    private void writeHeader() throws IllegalArgumentException, IllegalStateException, IOException
    {
        // Together with the ESC written in the constructor, this forms the PJL universal exit
        // language command, followed by the JOB command.
        serializer.text("%-12345X@PJL JOB");
        serializer.text("\n");

        if(pjlPrefix)
            serializer.text("@PJL XCPT ");

        // The XML declaration follows "@PJL XCPT ", so it sits on a PJL line like the rest of the
        // document.
        serializer.startDocument("UTF-8", true);
        writeNewline();
        serializer.docdecl(" xpif SYSTEM \"xpif-v02076.dtd\"");
        writeNewline();
    }

    private void writeFooter() throws IllegalArgumentException, IllegalStateException, IOException
    {
        // A plain newline, not writeNewline, so no "@PJL XCPT " prefix follows the last line.
        serializer.text("\n");
        serializer.endDocument();
    }

    private void writeStartTag(IppAttribute attr) throws IllegalArgumentException, IllegalStateException, IOException
    {
        serializer.startTag("", attr.getName());

        // Write any tag attributes that need to be set.
        ArrayList<IppAttribute.NameValuePair> nameValuePairs = attr.getAttributes();
        if(nameValuePairs!=null)
            for (IppAttribute.NameValuePair nameValuePair : nameValuePairs)
                serializer.attribute("", nameValuePair.getKey(), nameValuePair.getValue());
    }

    private void writeContent(IppAttribute attr) throws IllegalArgumentException, IllegalStateException, IOException
    {
        // A node with a value writes only that text, and any children are skipped. A node without
        // a value must have a non-null children list.
        if(attr.getValue()!=null)
            serializer.text(attr.getValue());
        else
        {
            writeNewline();

            List<IppAttribute> children = attr.getChildren();
            for (IppAttribute child : children)
            {
                writeNode(child);
            }
        }
    }

    private void writeEndTag(IppAttribute attr) throws IllegalArgumentException, IllegalStateException, IOException
    {
        // The end tag uses the display name while the start tag uses the name, so the two must
        // match for well-formed XML. Only the closing "xpif" root gets no newline after it.
        serializer.endTag("", attr.getDisplayName());
        if(!attr.getDisplayName().equals("xpif"))
            writeNewline();
    }

    private void writeNewline() throws IllegalArgumentException, IllegalStateException, IOException
    {
        // Every line break inside the document starts a new "@PJL XCPT " line.
        serializer.text("\n");

        if(pjlPrefix)
            serializer.text("@PJL XCPT ");
    }
}
