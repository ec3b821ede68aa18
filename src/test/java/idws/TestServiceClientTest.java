/*
 * Builds envelopes with TestServiceClient's getEnvelope and getSTSEnvelope and checks their DOM
 * for WS-Addressing headers, WS-Security parts and a ds:Signature. One RSA key pair, made once
 * after the OpenSAML bootstrap, backs the self-signed certificate of every client. Signing
 * succeeds only when a client also gets that pair's private key. Each request uses an empty
 * urn:example Request body and an assertion whose ID is _token.
 */
package idws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import dk.itst.oiosaml.common.SAMLUtil;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.BeforeClass;
import org.junit.Test;
import org.opensaml.DefaultBootstrap;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.schema.impl.XSAnyBuilder;
import org.opensaml.xml.security.credential.BasicCredential;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.w3c.dom.Element;

public class TestServiceClientTest {
	private static final String WSA = "http://www.w3.org/2005/08/addressing";
	private static final String WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
	private static final String DS = "http://www.w3.org/2000/09/xmldsig#";
	/**
	 * Shared by all tests, since client always puts this public key in the certificate, whatever
	 * private key it is given.
	 */
	private static KeyPair keys;

	@BeforeClass
	public static void bootstrap() throws Exception {
		DefaultBootstrap.bootstrap();
		keys = newKeyPair();
	}

	@Test
	public void signedRequestWithEndorsingTokenAndExtraHeader() throws Exception {
		Element extraHeader = IdwsIntegrationTestHelper.getDocumentFromString(
				"<CSRFToken xmlns=\"http://example.org/\">foofee</CSRFToken>").getDocumentElement();
		// The extra header follows the four flag arguments, and with the sixth argument true the
		// test expects the assertion itself in the envelope.
		Element root = client(keys.getPrivate()).getEnvelope(body(), "https://example.org/service", "urn:action", null,
				null, true, token(), true, true, extraHeader).getDOM();
		assertEquals("https://example.org/service", first(root, WSA, "To").getTextContent());
		assertEquals("urn:action", first(root, WSA, "Action").getTextContent());
		// The first wsa:Address, which here is the ReplyTo address, must be the anonymous URI,
		// which is the WSA namespace followed by /anonymous.
		assertEquals(WSA + "/anonymous", first(root, WSA, "Address").getTextContent());
		// "*" matches any namespace, so the Timestamp is found whatever namespace it is in.
		assertNotNull(first(root, "*", "Timestamp"));
		// The assertion keeps its ID of _token.
		assertEquals("_token", first(root, "*", "Assertion").getAttribute("ID"));
		assertEquals("foofee", first(root, "http://example.org/", "CSRFToken").getTextContent());
		assertNotNull(first(root, "urn:example", "Request"));
		assertNotNull(first(root, DS, "Signature"));
	}

	@Test
	public void unsignedRequestWithSecurityTokenReference() throws Exception {
		Element root = client(keys.getPrivate()).getEnvelope(body(), "https://example.org/service", "urn:action", null,
				null, false, token(), false, false).getDOM();
		// With the last two flags false, no ds:Signature may appear anywhere in the envelope.
		assertEquals(0, root.getElementsByTagNameNS(DS, "Signature").getLength());
		Element security = first(root, WSSE, "Security");
		assertEquals("1", security.getAttributeNS("http://schemas.xmlsoap.org/soap/envelope/", "mustUnderstand"));
		// With the sixth argument false, the security header refers to the assertion through a
		// KeyIdentifier that carries its ID.
		assertEquals("_token", first(root, WSSE, "KeyIdentifier").getTextContent());
		assertNotNull(client(keys.getPrivate()).getSTSEnvelope(body(), "https://example.org/sts", "urn:issue", null,
				null, false, token(), false, false));
	}

	@Test
	public void signedSTSRequest() throws Exception {
		Element root = client(keys.getPrivate()).getSTSEnvelope(body(), "https://example.org/sts", "urn:issue", null,
				null, false, token(), true, true).getDOM();
		assertEquals("urn:issue", first(root, WSA, "Action").getTextContent());
		assertNotNull(first(root, DS, "Signature"));
	}

	@Test
	public void signatureFromAnotherKeyFails() throws Exception {
		// The certificate holds the shared public key, but the private key comes from a fresh
		// pair, so the signature cannot verify against the certificate.
		TestServiceClient client = client(newKeyPair().getPrivate());
		RuntimeException e = assertThrows(RuntimeException.class, () -> client.getEnvelope(body(),
				"https://example.org/service", "urn:action", null, null, true, token(), true, true));
		// The failure reaches the test as a RuntimeException whose cause carries this message.
		assertEquals("Failed verifying request envelope signature", e.getCause().getMessage());
	}

	/**
	 * A BasicCredential is not an X509Credential, and the constructor must reject it with
	 * ClassCastException.
	 */
	@Test(expected = ClassCastException.class)
	public void credentialWithoutCertificateIsRefused() {
		new TestServiceClient(new BasicCredential());
	}

	private static Element first(Element root, String namespace, String localName) {
		// Returns null when no element matches, so a missing element shows up as a
		// NullPointerException at getTextContent rather than as an assertion failure.
		return (Element) root.getElementsByTagNameNS(namespace, localName).item(0);
	}

	private static XMLObject body() {
		return new XSAnyBuilder().buildObject("urn:example", "Request", "ex");
	}

	private static Assertion token() {
		Assertion token = SAMLUtil.buildXMLObject(Assertion.class);
		token.setID("_token");
		return token;
	}

	private static KeyPair newKeyPair() throws Exception {
		return KeyPairGenerator.getInstance("RSA").generateKeyPair();
	}

	/** A client with a self-signed certificate of the test key pair and the given private key. */
	private static TestServiceClient client(PrivateKey privateKey) throws Exception {
		X500Name name = new X500Name("CN=test");
		BasicX509Credential credential = new BasicX509Credential();
		// The certificate has CN=test as both subject and issuer and serial 1, and it is valid for
		// 3,600,000 ms, one hour, from now. It is always signed with the shared private key.
		credential.setEntityCertificate(new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
				name, BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 3600000L), name, keys.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate()))));
		credential.setPrivateKey(privateKey);
		return new TestServiceClient(credential);
	}
}
