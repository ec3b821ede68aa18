package idws;

import dk.itst.oiosaml.trust.OIOSoapEnvelope;

import java.util.Set;

/**
 * The envelope of a WS-Trust request to a security token service.
 */
class OIOSoapEnvelopeForSTS extends OIOSoapEnvelope {

	private OIOSoapEnvelopeForSTS(String soapVersion, Set<String> signingPolicy) {
		super(soapVersion, signingPolicy);
	}

	public static OIOSoapEnvelopeForSTS buildEnvelope(String soapVersion, Set<String> signingPolicy) {
		return new OIOSoapEnvelopeForSTS(soapVersion, signingPolicy);
	}
}
