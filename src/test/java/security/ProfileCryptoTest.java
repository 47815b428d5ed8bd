/*
 * Tests ProfileCrypto's two operations. The first builds a PKCS#12 store from a PEM certificate,
 * its CA certificate and an encrypted key. The second verifies a signed XML profile against a CA
 * and writes out the base64 PKCS#12 it carries. Static helpers read files under RES, build and
 * sign profiles, and reload the resulting stores; OldProfileCryptoTest imports them too. Wrong
 * passwords and missing files are expected to throw rather than return false.
 */
package security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProfileCryptoTest {

	/**
	 * The path is relative, so tests only find their resources when run from the project root.
	 */
	static final String RES = "src/test/resources/";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void generatePkcs12CertificateWritesKeyAndChain() throws Exception {
		// Removing the file and then its directory makes the call create the missing directory
		// itself; the directory delete does nothing if other files remain in it.
		String out = "target/keys/author.p12";
		new File(out).delete();
		new File("target/keys").delete();
		assertTrue(ProfileCrypto.generatePkcs12Certificate(RES + "user.pem", RES + "ca.pem", RES + "user-key.pem", "keypass", "p12pass", out));
		KeyStore ks = keyStore(out, "p12pass");
		// The key is read back with the store password, so the key entry must be protected by the
		// same password as the store.
		assertNotNull(ks.getKey("usercertificate", "p12pass".toCharArray()));
		assertArrayEquals(new Certificate[] { cert("user.pem"), cert("ca.pem") }, ks.getCertificateChain("usercertificate"));
	}

	@Test
	public void generatePkcs12CertificateRefusesWrongKeyPasswordAndMissingFile() throws Exception {
		String out = tmp.getRoot() + "/author.p12";
		try {
			// A wrong key password must throw InvalidParameterException, not return false.
			ProfileCrypto.generatePkcs12Certificate(RES + "user.pem", RES + "ca.pem", RES + "user-key.pem", "wrong", "p12pass", out);
			fail();
		} catch (InvalidParameterException e) {
		}
		try {
			ProfileCrypto.generatePkcs12Certificate(RES + "none.pem", RES + "ca.pem", RES + "user-key.pem", "keypass", "p12pass", out);
			fail();
		} catch (FileNotFoundException e) {
		}
	}

	@Test
	public void getPkcs12CertificateNewFormatChecksSignature() throws Exception {
		String profile = newFormatProfile();
		String out = tmp.getRoot() + "/device.p12";
		// Adding a Name element changes the signed text, so verification fails, the call returns
		// false, and no file may appear.
		assertFalse(ProfileCrypto.getPkcs12Certificate(write(profile.replace("<profile>", "<profile><Name>x</Name>")), RES + "ca.pem", out, "devpass"));
		assertFalse(new File(out).exists());
		assertTrue(ProfileCrypto.getPkcs12Certificate(write(profile), RES + "ca.pem", out, "devpass"));
		// The output matches the reference store byte for byte, so the embedded PKCS#12 is written
		// unchanged rather than re-encoded.
		assertArrayEquals(Files.readAllBytes(Paths.get(RES + "device.p12")), Files.readAllBytes(Paths.get(out)));
	}

	@Test
	public void getPkcs12CertificateOldRegistrationFormat() throws Exception {
		// Old registration format: the certificate sits in AuthorInformation, the store in
		// TestDistributorInformation, and the signature tag is DistributorSignature.
		String profile = signed("<root><AuthorInformation><Certificate>" + pem("user.pem") + "</Certificate></AuthorInformation>"
				+ "<TestDistributorInformation><Certificate>" + p12() + "</Certificate></TestDistributorInformation></root>",
				"DistributorSignature", "ca-key.der");
		String out = "target/profile/device.p12";
		new File(out).delete();
		new File("target/profile").delete();
		assertTrue(ProfileCrypto.getPkcs12Certificate(write(profile), RES + "ca.pem", out, "devpass"));
		assertArrayEquals(Files.readAllBytes(Paths.get(RES + "device.p12")), Files.readAllBytes(Paths.get(out)));
	}

	@Test
	public void getPkcs12CertificateRefusesWrongPasswordAndMissingProfile() throws Exception {
		String profile = write(newFormatProfile());
		String out = tmp.getRoot() + "/device.p12";
		try {
			// A password that cannot open the embedded store must throw InvalidKeyException.
			ProfileCrypto.getPkcs12Certificate(profile, RES + "ca.pem", out, "wrong");
			fail();
		} catch (InvalidKeyException e) {
		}
		try {
			ProfileCrypto.getPkcs12Certificate(RES + "none.xml", RES + "ca.pem", out, "devpass");
			fail();
		} catch (FileNotFoundException e) {
		}
	}

	/**
	 * Each call creates a new file in the rule's folder, which is deleted after the test; the text
	 * is encoded with the platform charset.
	 */
	String write(String profile) throws Exception {
		File file = tmp.newFile();
		Files.write(file.toPath(), profile.getBytes());
		return file.getPath();
	}

	static String newFormatProfile() throws Exception {
		return signed("<profile><Certificate>" + p12() + "</Certificate></profile>", "Signature", "ca-key.der");
	}

	static String p12() throws Exception {
		return Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get(RES + "device.p12")));
	}

	static String pem(String name) throws Exception {
		// Drops the armor lines and all white space, leaving the bare base64 body as profiles
		// embed it, e.g. "-----BEGIN CERTIFICATE-----\nMIIB\n-----END CERTIFICATE-----" becomes
		// "MIIB".
		return new String(Files.readAllBytes(Paths.get(RES + name))).replaceAll("-----[A-Z ]+-----|\\s", "");
	}

	static Certificate cert(String name) throws Exception {
		// CertificateFactory parses the PEM file directly, so the result can be compared with
		// chain entries.
		return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(Files.readAllBytes(Paths.get(RES + name))));
	}

	static KeyStore keyStore(String path, String password) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		// A wrong password makes load throw.
		ks.load(new ByteArrayInputStream(Files.readAllBytes(Paths.get(path))), password.toCharArray());
		return ks;
	}

	// Adds <tag>signature</tag> before the closing root tag, signed as an issuer signs a profile:
	// old formats (root "root") over the indented serialization, the new format over the text without white space.
	static String signed(String xml, String tag, String keyFile) throws Exception {
		String text = xml;
		if (xml.startsWith("<root>")) {
			StringWriter sw = new StringWriter();
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			t.transform(new StreamSource(new StringReader(xml)), new StreamResult(sw));
			// Converts CRLF to LF and removes lines holding only white space, so the signed text
			// does not depend on the platform's line ends or the blank lines the transformer
			// emits.
			text = sw.toString().replace("\r\n", "\n").replaceAll("(?m)^\\s*$[\n\r]{1,}", "");
		}
		Signature signer = Signature.getInstance("SHA1withRSA");
		// The key file must hold an unencrypted DER PKCS#8 RSA key.
		signer.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(Paths.get(RES + keyFile)))));
		signer.update(text.getBytes());
		// The last "</" is the closing root tag. The signature goes in after signing, so the
		// signed text never contains it. For example,
		// "<profile><Certificate>X</Certificate></profile>" becomes
		// "...</Certificate><Signature>S</Signature></profile>".
		int end = xml.lastIndexOf("</");
		return xml.substring(0, end) + "<" + tag + ">" + Base64.getEncoder().encodeToString(signer.sign()) + "</" + tag + ">" + xml.substring(end);
	}
}
