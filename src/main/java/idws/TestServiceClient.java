package idws;

import dk.itst.oiosaml.common.SAMLUtil;
import dk.itst.oiosaml.trust.OIOSoapEnvelope;
import dk.itst.oiosaml.trust.ResultHandler;
import dk.itst.oiosaml.trust.ServiceClient;

import java.io.IOException;
import java.security.PublicKey;

import javax.xml.namespace.QName;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.log4j.Logger;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.ws.soap.soap11.Envelope;
import org.opensaml.ws.soap.soap11.Header;
import org.opensaml.ws.wssecurity.Security;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.io.UnmarshallingException;
import org.opensaml.xml.parse.XMLParserException;
import org.opensaml.xml.schema.impl.XSAnyUnmarshaller;
import org.opensaml.xml.security.credential.Credential;
import org.opensaml.xml.security.x509.X509Credential;
import org.opensaml.xml.util.XMLHelper;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Create and sign an Envelope for request by a client.
 */
class TestServiceClient extends ServiceClient {
	private final static Logger logger = Logger.getLogger(TestServiceClient.class);

    public TestServiceClient(Credential credential) {
        // The credential must be an X509Credential, or construction fails with a
        // ClassCastException.
        super((X509Credential) credential);
    }

    /**
     * Builds an STS request envelope, optionally signed with this client's credential.
     * 
     * @param body
     * @param location
     * @param action
     * @param verificationKey
     * @param resultHandler
     * @param endorsingToken
     * @param token
     * @param signRequests
     * @param protectTokens
     * @param extraSoapHeaders : Example &lt;CSRFToken xmlns="http://example.org/" &gt;foofee&lt;/CSRFToken &gt;
     * 
     * @throws UnmarshallingException
     * @throws TransformerException
     * @throws XMLParserException
     * @throws IOException
     * @throws SAXException
     * @throws ParserConfigurationException
     */
	public Envelope getSTSEnvelope(XMLObject body, String location, String action, PublicKey verificationKey, ResultHandler<XMLObject> resultHandler,
			boolean endorsingToken, Assertion token, boolean signRequests, boolean protectTokens, Element... extraSoapHeaders)
			throws UnmarshallingException, TransformerException, XMLParserException, IOException, SAXException,
					ParserConfigurationException {
        // Remove body from a previous envelope
        body.detach();

        // This differs from getEnvelope only in building an OIOSoapEnvelopeForSTS and in the log
        // label.
        OIOSoapEnvelopeForSTS env = OIOSoapEnvelopeForSTS.buildEnvelope(soapVersion, signingPolicy);
        env.setBody(body);
        env.setAction(action);
        env.setTo(location);
        // The WS-Addressing anonymous address asks for the reply on the same connection.
        env.setReplyTo("http://www.w3.org/2005/08/addressing/anonymous");

        env.setTimestamp(5);

        // Copy the extra SOAP headers into the envelope header
        Envelope xmlEnvelope = (Envelope)env.getXMLObject();
        Header header = xmlEnvelope.getHeader();
        
        for (Element extraSoapHeader : extraSoapHeaders) {
        	// Each extra header goes through a string into a new document before being
        	// unmarshalled as XSAny. The caller's element is therefore not moved into this
        	// envelope, and any element type can be added. An empty argument list adds no headers.
        	String fromDocument = IdwsIntegrationTestHelper.getStringFromDocument(extraSoapHeader, false);
        	Document document = IdwsIntegrationTestHelper.getDocumentFromString(fromDocument);
        	XMLObject xmlObject = new XSAnyUnmarshaller().unmarshall(document.getDocumentElement());
        	header.getUnknownXMLObjects().add(xmlObject);
        }
        
        // The same token is either added as an endorsing token or referenced through a security
        // token reference, never both.
        if (endorsingToken) {
            env.addEndorsingToken(token, protectTokens); 
        } else {
            env.addSecurityTokenReference(token, protectTokens);        	
        }
        
        try {
        	Element requestElement;
            if (signRequests) {
            	// Signing comes after all headers and tokens are added; anything added later would
            	// not be covered by the signature.
            	requestElement = env.sign(getCredential());
                // The signed element is unmarshalled again and checked with this client's own
                // public key, so a bad signature fails here rather than at the receiver.
                assertTrue("Failed verifying request envelope signature", new OIOSoapEnvelope((Envelope)SAMLUtil.unmarshallElement(requestElement)).verifySignature(getCredential().getPublicKey()));
            } else {
            	Security security = (Security) env.getHeaderElement(Security.class);
            	// The mustUnderstand attribute is set in the namespace of the envelope's SOAP
            	// version, with the value "1".
            	security.getUnknownAttributes().put(new QName(env.getSoapVersion(), "mustUnderstand"), "1");
                requestElement = SAMLUtil.marshallObject(env.getXMLObject());
            }
                // The request goes through a string and is parsed again, so the envelope returned
                // is the serialized form. For a signed request, the second check shows that the
                // signature survives that round trip.
                String nodeToString = XMLHelper.nodeToString(requestElement);
                XMLObject xml = SAMLUtil.unmarshallElementFromString(nodeToString);
                if (signRequests) {
                	assertTrue("Failed verifying request envelope signature after nodeToString", new OIOSoapEnvelope((Envelope)xml).verifySignature(getCredential().getPublicKey()));
                }
                logger.info("getSTSEnvelope-request:\n" + nodeToString);
                return (Envelope) xml;
        } catch (Exception e) {
            // Every failure inside the try, including a failed signature check, leaves as an
            // unchecked RuntimeException. Only the steps before the try throw the declared checked
            // exceptions.
            throw new RuntimeException(e);
        }
    }
    
    /**
     * This throws a RuntimeException instead of using a test framework assertion, so the class
     * needs no test library at run time.
     */
    private void assertTrue(String message, boolean condition) {
    	if (! condition) {
    		throw new RuntimeException(message);
    	}
	}

	/**
	 * Builds a service request envelope, optionally signed with this client's credential.
	 * 
	 * @param body
	 * @param location
	 * @param action
	 * @param verificationKey
	 * @param resultHandler
	 * @param endorsingToken
	 * @param token
	 * @param signRequests
	 * @param protectTokens 
	 * @param extraSoapHeaders : Example: &lt;CSRFToken xmlns="http://example.org/" &gt;foofee&lt;/CSRFToken &gt;
	 * @throws UnmarshallingException
	 * @throws TransformerException
	 * @throws XMLParserException
	 * @throws IOException
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 */
	public Envelope getEnvelope(XMLObject body, String location, String action, PublicKey verificationKey, ResultHandler<XMLObject> resultHandler,
			boolean endorsingToken, Assertion token, boolean signRequests, boolean protectTokens, Element... extraSoapHeaders)
					throws UnmarshallingException, TransformerException, XMLParserException, IOException, SAXException,
					ParserConfigurationException {
        // Remove body from a previous envelope
        body.detach();

        OIOSoapEnvelope env = OIOSoapEnvelope.buildEnvelope(soapVersion, signingPolicy);

        env.setBody(body);
        env.setAction(action);
        env.setTo(location);
        env.setReplyTo("http://www.w3.org/2005/08/addressing/anonymous");

        env.setTimestamp(5);

        // Copy the extra SOAP headers into the envelope header
        Envelope xmlEnvelope = (Envelope)env.getXMLObject();
        Header header = xmlEnvelope.getHeader();
         
        for (Element extraSoapHeader : extraSoapHeaders) {
        	String fromDocument = IdwsIntegrationTestHelper.getStringFromDocument(extraSoapHeader, false);
        	Document document = IdwsIntegrationTestHelper.getDocumentFromString(fromDocument);
        	XMLObject xmlObject = new XSAnyUnmarshaller().unmarshall(document.getDocumentElement());
        	header.getUnknownXMLObjects().add(xmlObject);
        }
        
        if (endorsingToken) {
            env.addEndorsingToken(token, protectTokens); 
        } else {
            env.addSecurityTokenReference(token, protectTokens);        	
        }
        
        try {
        	Element requestElement;
            if (signRequests) {
            	requestElement = env.sign(getCredential());
                
                assertTrue("Failed verifying request envelope signature", new OIOSoapEnvelope((Envelope)SAMLUtil.unmarshallElement(requestElement)).verifySignature(getCredential().getPublicKey()));
            } else {
            	// Add mandatory attribute mustUnderstand to the Security Element
            	Security security = (Security) env.getHeaderElement(Security.class);
            	// The Security header is marked mustUnderstand here only when the request is not
            	// signed.
            	security.getUnknownAttributes().put(new QName(env.getSoapVersion(), "mustUnderstand"), "1");
                requestElement = SAMLUtil.marshallObject(env.getXMLObject());
            }
                String nodeToString = XMLHelper.nodeToString(requestElement);
                XMLObject xml = SAMLUtil.unmarshallElementFromString(nodeToString);
				if (signRequests) {
					assertTrue("Failed verifying request envelope signature after nodeToString", new OIOSoapEnvelope((Envelope)xml).verifySignature(getCredential().getPublicKey()));
				}
                logger.info("getEnvelope-request:\n" + nodeToString);
                return (Envelope) xml;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

}
