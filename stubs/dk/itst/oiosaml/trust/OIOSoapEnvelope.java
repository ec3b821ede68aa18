// Stand-in for OIOSAML's trust library (dk.itst.oiosaml.trust), which no registry serves.
package dk.itst.oiosaml.trust;

import dk.itst.oiosaml.common.SAMLUtil;

import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.*;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.dom.*;
import javax.xml.crypto.dsig.keyinfo.*;
import javax.xml.crypto.dsig.spec.*;
import javax.xml.namespace.QName;

import org.joda.time.DateTime;
import org.opensaml.Configuration;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.ws.soap.soap11.*;
import org.opensaml.ws.wsaddressing.*;
import org.opensaml.ws.wsaddressing.AttributedURI;
import org.opensaml.ws.wssecurity.*;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.security.x509.X509Credential;
import org.opensaml.xml.signature.Signature;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A SOAP envelope with WS-Addressing headers and a WS-Security header, which it can sign and verify.
 */
public class OIOSoapEnvelope {
	private static final String WSU_NS = WSSecurityConstants.WSU_NS;
	private final Envelope envelope;
	private Set<String> signingPolicy;
	private final List<XMLObject> protectedParts = new ArrayList<XMLObject>();

	public OIOSoapEnvelope(Envelope envelope) {
		this.envelope = envelope;
	}

	protected OIOSoapEnvelope(String soapVersion, Set<String> signingPolicy) {
		this((Envelope) Configuration.getBuilderFactory().getBuilder(Envelope.DEFAULT_ELEMENT_NAME)
				.buildObject(soapVersion, "Envelope", "soap"));
		this.signingPolicy = signingPolicy;
		envelope.setHeader(SAMLUtil.buildXMLObject(Header.class));
		envelope.getHeader().getUnknownXMLObjects().add(SAMLUtil.buildXMLObject(Security.class));
		envelope.setBody(SAMLUtil.buildXMLObject(Body.class));
	}

	public static OIOSoapEnvelope buildEnvelope(String soapVersion, Set<String> signingPolicy) {
		return new OIOSoapEnvelope(soapVersion, signingPolicy);
	}

	public void setBody(XMLObject body) {
		envelope.getBody().getUnknownXMLObjects().add(body);
	}

	public void setAction(String action) {
		addHeader(SAMLUtil.buildXMLObject(Action.class), action);
	}

	public void setTo(String address) {
		addHeader(SAMLUtil.buildXMLObject(To.class), address);
	}

	public void setReplyTo(String address) {
		ReplyTo replyTo = SAMLUtil.buildXMLObject(ReplyTo.class);
		replyTo.setAddress(SAMLUtil.buildXMLObject(Address.class));
		replyTo.getAddress().setValue(address);
		envelope.getHeader().getUnknownXMLObjects().add(replyTo);
	}

	private void addHeader(AttributedURI header, String value) {
		header.setValue(value);
		envelope.getHeader().getUnknownXMLObjects().add(header);
	}

	public void setTimestamp(int minutes) {
		Timestamp timestamp = SAMLUtil.buildXMLObject(Timestamp.class);
		DateTime now = new DateTime();
		timestamp.setCreated(SAMLUtil.buildXMLObject(Created.class));
		timestamp.getCreated().setDateTime(now);
		timestamp.setExpires(SAMLUtil.buildXMLObject(Expires.class));
		timestamp.getExpires().setDateTime(now.plusMinutes(minutes));
		getSecurity().getUnknownXMLObjects().add(timestamp);
	}

	public XMLObject getXMLObject() {
		return envelope;
	}

	public String getSoapVersion() {
		return envelope.getElementQName().getNamespaceURI();
	}

	public XMLObject getHeaderElement(Class<? extends XMLObject> type) {
		return SAMLUtil.getFirstElement(envelope.getHeader(), type);
	}

	public void addEndorsingToken(Assertion token, boolean protect) {
		addToken(SAMLUtil.clone(token), protect);
	}

	public void addSecurityTokenReference(Assertion token, boolean protect) {
		addToken(SAMLUtil.clone(token), false);
		SecurityTokenReference reference = SAMLUtil.buildXMLObject(SecurityTokenReference.class);
		KeyIdentifier keyIdentifier = SAMLUtil.buildXMLObject(KeyIdentifier.class);
		keyIdentifier.setValue(token.getID());
		reference.getUnknownXMLObjects().add(keyIdentifier);
		addToken(reference, protect);
	}

	private void addToken(XMLObject token, boolean protect) {
		getSecurity().getUnknownXMLObjects().add(token);
		if (protect) {
			protectedParts.add(token);
		}
	}

	private Security getSecurity() {
		return (Security) getHeaderElement(Security.class);
	}

	/**
	 * Signs the Body, the Timestamp, the WS-Addressing headers of the signing policy and the protected
	 * tokens with an enveloped ds:Signature at the end of the Security header.
	 */
	public Element sign(X509Credential credential) throws GeneralSecurityException, MarshalException,
			XMLSignatureException {
		Element root = SAMLUtil.marshallObject(envelope);
		root.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:wsu", WSU_NS);
		List<XMLObject> parts = new ArrayList<XMLObject>(protectedParts);
		parts.add(envelope.getBody());
		parts.addAll(getSecurity().getUnknownXMLObjects(Timestamp.ELEMENT_NAME));
		for (XMLObject header : envelope.getHeader().getUnknownXMLObjects()) {
			QName name = header.getElementQName();
			if (WSAddressingConstants.WSA_NS.equals(name.getNamespaceURI()) && signingPolicy.contains(name.getLocalPart())) {
				parts.add(header);
			}
		}
		XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
		DigestMethod digestMethod = factory.newDigestMethod(DigestMethod.SHA256, null);
		List<Transform> transforms = Collections.singletonList(
				factory.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null));
		List<Reference> references = new ArrayList<Reference>();
		for (XMLObject part : parts) {
			// A part with an ID, such as an assertion, keeps it, as a wsu:Id would break its own signature.
			String id = part.getDOM().getAttribute("ID");
			if (id.isEmpty()) {
				id = "id-" + references.size();
				part.getDOM().setAttributeNS(WSU_NS, "wsu:Id", id);
			}
			references.add(factory.newReference("#" + id, digestMethod, transforms, null, null));
		}
		SignedInfo signedInfo = factory.newSignedInfo(
				factory.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
				factory.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null), references);
		KeyInfoFactory keyInfoFactory = factory.getKeyInfoFactory();
		KeyInfo keyInfo = keyInfoFactory.newKeyInfo(Collections.singletonList(
				keyInfoFactory.newX509Data(Collections.singletonList(credential.getEntityCertificate()))));
		DOMSignContext context = new DOMSignContext(credential.getPrivateKey(), getSecurity().getDOM());
		context.setDefaultNamespacePrefix("ds");
		registerIds(context, root);
		factory.newXMLSignature(signedInfo, keyInfo).sign(context);
		return root;
	}

	/**
	 * Checks the ds:Signature of the Security header with the key. An envelope without one fails.
	 */
	public boolean verifySignature(PublicKey key) throws MarshalException, XMLSignatureException {
		Element root = SAMLUtil.marshallObject(envelope);
		List<XMLObject> signatures = getSecurity().getUnknownXMLObjects(Signature.DEFAULT_ELEMENT_NAME);
		if (signatures.isEmpty()) {
			return false;
		}
		DOMValidateContext context = new DOMValidateContext(key, signatures.get(0).getDOM());
		registerIds(context, root);
		XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
		return factory.unmarshalXMLSignature(context).validate(context);
	}

	private static void registerIds(DOMCryptoContext context, Element root) {
		NodeList elements = root.getElementsByTagNameNS("*", "*");
		for (int i = 0; i < elements.getLength(); i++) {
			Element element = (Element) elements.item(i);
			if (element.hasAttributeNS(WSU_NS, "Id")) {
				context.setIdAttributeNS(element, WSU_NS, "Id");
			} else if (element.hasAttributeNS(null, "ID")) {
				context.setIdAttributeNS(element, null, "ID");
			}
		}
	}
}
