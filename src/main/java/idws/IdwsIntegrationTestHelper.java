/*
 * Converts between DOM and XML text: an element is serialized through OpenSAML's XMLHelper,
 * pretty-printed or as is, and a string is parsed into a DOM Document.
 */
package idws;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.opensaml.xml.util.XMLHelper;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Moves XML between DOM and strings.
 */
class IdwsIntegrationTestHelper {

	static String getStringFromDocument(Element element, boolean prettyPrint) {
		return prettyPrint ? XMLHelper.prettyPrintXML(element) : XMLHelper.nodeToString(element);
	}

	static Document getDocumentFromString(String xml) throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Without namespace awareness, getElementsByTagNameNS would not match the parsed elements,
		// and the tests look elements up by namespace.
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}
}
