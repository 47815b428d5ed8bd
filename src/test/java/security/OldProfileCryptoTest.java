/*
 * Tests OldProfileCrypto's two-signature profile path. The test builds an XML profile with author
 * and distributor certificates and signs it twice with different CA keys. It checks that swapped
 * CA certificates make the call fail without writing anything. It then checks that the correct
 * order writes two PKCS#12 stores, each holding its own certificate chain.
 */
package security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static security.ProfileCryptoTest.RES;
import static security.ProfileCryptoTest.cert;
import static security.ProfileCryptoTest.keyStore;
import static security.ProfileCryptoTest.pem;
import static security.ProfileCryptoTest.signed;

import java.io.File;
import java.nio.file.Files;
import java.security.cert.Certificate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OldProfileCryptoTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void generatePkcs12CertificateChecksBothSignaturesAndWritesBothKeyStores() throws Exception {
		String profile = "<root><AuthorInformation><Certificate>" + pem("user.pem") + "</Certificate></AuthorInformation>"
				+ "<DistributorInformation><Certificate>" + pem("dist.pem") + "</Certificate></DistributorInformation></root>";
		// The inner call adds AuthorSignature, so the outer DistributorSignature covers text that
		// already contains the author signature.
		profile = signed(signed(profile, "AuthorSignature", "ca-key.der"), "DistributorSignature", "ca2-key.der");
		File xml = tmp.newFile();
		Files.write(xml.toPath(), profile.getBytes());
		String key = RES + "user-key.pem";
		String author = tmp.getRoot() + "/author.p12";
		String dist = tmp.getRoot() + "/dist.p12";

		// The CA files are swapped here, so neither signature matches and the call must return
		// false.
		assertFalse(OldProfileCrypto.GeneratePkcs12Certificate(xml.getPath(), RES + "ca2.pem", RES + "ca.pem", key, key, "keypass", "p12pass", author, dist));
		// A failed check must leave no partial output, so both stores must be missing.
		assertFalse(new File(author).exists() || new File(dist).exists());

		assertTrue(OldProfileCrypto.GeneratePkcs12Certificate(xml.getPath(), RES + "ca.pem", RES + "ca2.pem", key, key, "keypass", "p12pass", author, dist));
		// The author store chains the user certificate to ca.pem, which pairs with the ca-key.der
		// used for AuthorSignature.
		assertArrayEquals(new Certificate[] { cert("user.pem"), cert("ca.pem") }, keyStore(author, "p12pass").getCertificateChain("usercertificate"));
		assertArrayEquals(new Certificate[] { cert("dist.pem"), cert("ca2.pem") }, keyStore(dist, "p12pass").getCertificateChain("usercertificate"));
	}
}
