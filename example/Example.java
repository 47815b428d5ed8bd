import security.ProfileCrypto;

// Writes a PKCS#12 key store from a PEM certificate, its CA certificate and an encrypted PKCS#8 key.
// Arguments: certPem caCertPem encryptedKey keyPassword p12Password outP12
public class Example {
	public static void main(String[] args) throws Exception {
		boolean written = ProfileCrypto.generatePkcs12Certificate(args[0], args[1], args[2], args[3], args[4], args[5]);
		System.out.println("PKCS#12 written to " + args[5] + ": " + written);
	}
}
