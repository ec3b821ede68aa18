/*
 * Builds a signing credential from the first entry of a PKCS#12 keystore and reads a request body,
 * a SAML assertion and an optional extra header from XML files. It then has TestServiceClient
 * build an STS issue envelope and a service invoke envelope from the same inputs. Logging is set
 * up first, so only INFO output of the idws loggers appears.
 */
package idws;

import dk.itst.oiosaml.common.SAMLUtil;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.opensaml.DefaultBootstrap;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.schema.impl.XSAnyUnmarshaller;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.w3c.dom.Element;

/**
 * Logs the signed STS and service requests of TestServiceClient, and nothing else.
 * Arguments: keystore.p12 password body.xml assertion.xml [header.xml]
 */
public class Example {

	public static void main(String[] args) throws Exception {
		BasicConfigurator.configure();
		Logger.getRootLogger().setLevel(Level.OFF);
		// Events from idws loggers still reach the console appender on the root, because appender
		// additivity ignores the root's OFF level.
		Logger.getLogger("idws").setLevel(Level.INFO);
		// OpenSAML must be bootstrapped before the assertion file is unmarshalled.
		DefaultBootstrap.bootstrap();

		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(new FileInputStream(args[0]), args[1].toCharArray());
		// Only the first alias is used, and an empty keystore makes nextElement throw
		// NoSuchElementException.
		String alias = keyStore.aliases().nextElement();
		BasicX509Credential credential = new BasicX509Credential();
		credential.setEntityCertificate((X509Certificate) keyStore.getCertificate(alias));
		credential.setPrivateKey((PrivateKey) keyStore.getKey(alias, args[1].toCharArray()));

		XMLObject body = new XSAnyUnmarshaller().unmarshall(SAMLUtil.loadElementFromFile(args[2]));
		// With exactly four arguments the header array is empty, and a fifth argument adds one
		// header.
		Element[] headers = args.length > 4 ? new Element[] { SAMLUtil.loadElementFromFile(args[4]) } : new Element[0];
		Assertion token = (Assertion) SAMLUtil.unmarshallElementFromFile(args[3]);
		TestServiceClient client = new TestServiceClient(credential);
		client.getSTSEnvelope(body, "https://sts.example.org/sts",
				"http://docs.oasis-open.org/ws-sx/ws-trust/200512/RST/Issue", null, null, false, token, true, true, headers);
		client.getEnvelope(body, "https://service.example.org/service",
				"http://example.org/service/Invoke", null, null, true, token, true, true, headers);
	}
}
