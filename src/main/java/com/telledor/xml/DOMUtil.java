/*
 * Wraps the JAXP parser and transformer so that parse, configuration and transform failures all
 * come back as IOException. Each call builds a fresh DocumentBuilder or Transformer, so no state
 * is shared between calls. The searches look only at the direct children of a node and match
 * element names exactly, and findElement returns null when nothing matches.
 */
package com.telledor.xml;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * DOM helpers: reading, creating, searching and writing XML documents.
 */
public class DOMUtil {
  /**
   * A new factory per call keeps the methods free of shared parser state.
   */
  private static DocumentBuilder newDocumentBuilder() throws IOException {
    try {
      return DocumentBuilderFactory.newInstance().newDocumentBuilder();
    } catch (ParserConfigurationException e) {
      throw new IOException("" + e, e);
    }
  }

  public static Document getDocument(String fileName) throws IOException {
    try {
      return newDocumentBuilder().parse(new File(fileName));
    } catch (SAXException e) {
      throw new IOException("Can not parse " + fileName + ": " + e, e);
    }
  }

  public static Document createDocument() throws IOException {
    return newDocumentBuilder().newDocument();
  }

  /**
   * Only direct children are checked, not deeper descendants, and the name must equal the node
   * name exactly, prefix included.
   */
  private static ArrayList<Element> getChildElements(Node parent, String tagName) {
    ArrayList<Element> elements = new ArrayList<Element>();
    NodeList nodes = parent.getChildNodes();
    for (int i = 0; i < nodes.getLength(); i++) {
      Node node = nodes.item(i);
      if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals(tagName)) {
        elements.add((Element) node);
      }
    }
    return elements;
  }

  public static Element findElement(Node parent, String tagName) {
    ArrayList<Element> elements = getChildElements(parent, tagName);
    // Gives the first match in document order, or null when there is none.
    return elements.isEmpty() ? null : elements.get(0);
  }

  public static Element findElement(Node parent, String tagName, String attrName, String attrValue) {
    ArrayList<Element> elements = getChildElements(parent, tagName);
    for (int i = 0; i < elements.size(); i++) {
      Element element = elements.get(i);
      // The call is made on attrValue, so a null attrValue throws NullPointerException.
      if (attrValue.equals(element.getAttribute(attrName))) {
        return element;
      }
    }
    return null;
  }

  /**
   * A raw Iterator whose items are always Element, in document order.
   */
  public static Iterator getTopElements(Element parent, String tagName) {
    return getChildElements(parent, tagName).iterator();
  }

  private static void serialize(Document doc, Result result) throws IOException {
    try {
      // A default transformer with no output properties set, so the result keeps the document's
      // own whitespace and adds no indentation.
      TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), result);
    } catch (TransformerException e) {
      throw new IOException("Can not serialize document: " + e, e);
    }
  }

  public static void serializeDocument(Document doc, OutputStream out) throws IOException {
    serialize(doc, new StreamResult(out));
  }

  /**
   * The whole document is built in memory; the answer to a symbols request in the test is shaped
   * by this serializer.
   */
  public static String serializeDocumentToString(Document doc) throws IOException {
    StringWriter writer = new StringWriter();
    serialize(doc, new StreamResult(writer));
    return writer.toString();
  }
}
