// Stand-in for OIOSAML's trust library (dk.itst.oiosaml.trust), which no registry serves.
package dk.itst.oiosaml.trust;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.opensaml.ws.soap.soap11.Envelope;
import org.opensaml.xml.security.x509.X509Credential;

/**
 * A client of IDWS services, holding the credential that signs its requests.
 */
public class ServiceClient {
	private final X509Credential credential;

	/** Namespace of the SOAP version of the envelopes. */
	protected String soapVersion = Envelope.DEFAULT_ELEMENT_NAME.getNamespaceURI();

	/** Local names of the WS-Addressing headers that a signature covers. */
	protected Set<String> signingPolicy = new HashSet<String>(Arrays.asList("Action", "To", "ReplyTo"));

	public ServiceClient(X509Credential credential) {
		this.credential = credential;
	}

	public X509Credential getCredential() {
		return credential;
	}
}
