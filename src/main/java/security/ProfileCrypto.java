/*
 * Reads a signed XML device profile and, once its signature checks out against a CA certificate,
 * writes the PKCS12 store embedded in it to disk; it can also build a new PKCS12 file from a PEM
 * author certificate, a CA certificate and an encrypted PKCS8 private key. For the profile path,
 * getPkcs12Certificate sets xmlPath and calls parseProfile, which fills profileCert,
 * profileSignature and profileBaseString. Those fields are then read by VerifySignature and
 * CheckPassword. For the author path, generatePkcs12Certificate reads the PEM body into authorCert
 * and hands the decoded bytes to GeneratePkcs12Certificate. All of this state is static, so the
 * fields hold only the values of the most recent call.
 */
package security;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.xml.bind.DatatypeConverter;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.ssl.PKCS8Key;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class ProfileCrypto {

	/**
	 * Used by VerifySignature, so the CA certificate's public key must be an RSA key.
	 */
	private static String m_signatureAlgorithm = "SHA1WithRSA";
	/**
	 * Keystore type used when GeneratePkcs12Certificate creates the output store.
	 */
	private static String m_keystore_pkcs12 = "PKCS12";

	/**
	 * Set by getPkcs12Certificate right before parseProfile runs, which reads it as the profile
	 * file to parse.
	 */
	private static String xmlPath = null;
	
	/**
	 * Base64 body of the author PEM certificate; reset to empty at the start of each
	 * generatePkcs12Certificate call.
	 */
	private static String authorCert = null;
	
	/**
	 * profileCert is the base64 text of the Certificate element, profileSignature the base64
	 * signature, and profileBaseString the serialized document without its signature element, i.e.
	 * the exact text whose bytes are verified.
	 */
	private static String profileCert = null;
    private static String profileSignature = null;
    private static String profileBaseString = null;
	
	private static Logger log = LoggerFactory.getLogger(ProfileCrypto.class);
	
	/**
	 * Detects the old or new layout, pulls the certificate and signature text, removes the
	 * signature element and serializes and normalizes the rest. It never returns false: any
	 * failure, including null or cast errors from missing elements, is rethrown as a DOMException.
	 */
	private static boolean parseProfile() throws DOMException {
		
		try {
			log.debug("Start ProfileCryto...OK");
			File xmlFile = new File(xmlPath);
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(xmlFile);
			doc.getDocumentElement().normalize();

			// it will compare the new xml format and old xml format
			boolean newXmlFormat = true;
			// The old layout is recognised only when the first child of the document is named
			// "root", compared case-insensitively.
			Node root = doc.getFirstChild();
			if (root.getNodeName().compareToIgnoreCase("root") == 0) {
				// the xml is old format
				System.out.println("Old registration format");
				newXmlFormat = false;
			} else {
				// the xml is new format
				System.out.println("New profile format");
				newXmlFormat = true;
			}
			log.debug("xml format : " + newXmlFormat);
			
			Element certElement = null;

			if (!newXmlFormat) {
				// only parse old format
				NodeList CertNodeList = doc.getElementsByTagName("Certificate");
				Node node = CertNodeList.item(0);
				// node is advanced to item(i + 1); on the last pass this is null, but the loop
				// exits before it is used.
				for (int i = 0; i < CertNodeList.getLength(); i++) {
					if (node.getParentNode().getNodeName()
							.equalsIgnoreCase("TestDistributorInformation")) {
						System.out.println("Found distributor certificate");
						certElement = (Element) node;
						break;
					}
					node = CertNodeList.item(i + 1);
				}
			} else {
				NodeList list = doc.getElementsByTagName("Certificate");
				// New layout: takes the first Certificate element anywhere in the document.
				certElement = (Element) list.item(0);
			}

			
			// The cast requires the element's first child to be a text node. An empty element or
			// one that starts with a comment fails here.
			Text elementDataText = (Text) certElement.getFirstChild();
			profileCert = elementDataText.getData();
			System.out
					.println("Certificate--------------------------------------------------------------");
			System.out.println(profileCert);
			System.out
					.println("-------------------------------------------------------------------------");


			// The signature element name depends on the layout: Signature for the new one,
			// DistributorSignature for the old one.
			if (newXmlFormat) {
				NodeList list = doc.getElementsByTagName("Signature");
				Element element = (Element) list.item(0);

				Text elementData = (Text) element.getFirstChild();
				profileSignature = elementData.getData();
			} else {
				NodeList list = doc
						.getElementsByTagName("DistributorSignature");
				Element element = (Element) list.item(0);

				Text elementData = (Text) element.getFirstChild();
				profileSignature = elementData.getData();
			}
			System.out
					.println("profileSignature--------------------------------------------------------------");
			System.out.println(profileSignature);
			System.out
					.println("-------------------------------------------------------------------------");
			

			// The signature is removed from the tree before serializing, because the signed text
			// cannot contain its own signature. Every matching element at any depth is removed.
			if (newXmlFormat) {
				filterElements(doc,"Signature");
			}
			else{
				filterElements(doc,"DistributorSignature");
			}
			Node rootElement = doc.getDocumentElement();
			profileBaseString = nodeToString(rootElement);

			
			// New layout: every CR, LF, tab and space is removed, including those inside text and
			// attribute values. For example, <a x="1 2"> becomes <ax="12">, so the signer must
			// have signed the same stripped string.
			if (newXmlFormat) {
				profileBaseString = profileBaseString.replace("\r","");
				profileBaseString = profileBaseString.replace("\n","");
				profileBaseString = profileBaseString.replace("\t","");
				profileBaseString = profileBaseString.replace(" ","");
			} else {
				// Old layout keeps the spacing, turns CRLF into LF and deletes whitespace-only
				// lines, such as the one left where the signature element was removed. For
				// example, "a\n  \nb" becomes "a\nb".
				profileBaseString = profileBaseString.replace("\r\n","\n");
				profileBaseString = profileBaseString.replaceAll("(?m)^\\s*$[\n\r]{1,}","");
			}
			System.out
					.println("profileBaseString--------------------------------------------------------------");
			System.out.println(profileBaseString);
			System.out
					.println("-------------------------------------------------------------------------");
		} catch (Exception e) {
			log.error("Failed to parse profile.xml");
			log.error(e.getMessage());
			throw new DOMException(DOMException.WRONG_DOCUMENT_ERR,
					"Failed to parse profile.xml");
		}
		log.debug("parse done...OK");
		return true;
	}

    /**
     * Removes, depth-first, every element named filter below parent; a removed element's own
     * children are not visited. The NodeList is live, so after a removal the later siblings shift
     * down and i-- revisits the same index. With children [A, Signature, B], Signature is removed
     * at i=1, and i=1 then reads B.
     */
    private static void filterElements(Node parent, String filter) {
        // Get the children of the Node *parent*
        NodeList children = parent.getChildNodes();

        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);

            // Check the Nodes of the type ELEMENT_NODE and exclude the
            //  specific type of elements in the filter(ex. signature)
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                if (child.getNodeName().equals(filter)) {
                    parent.removeChild(child);
                    i--;
                } else {
                    filterElements(child,filter);
                }
            }
        }
    }
    
    /**
     * Identity transform to text without the XML declaration, so the string starts at the root
     * element. INDENT adds line breaks, which the normalization in parseProfile then strips or
     * collapses. The original exception's detail is replaced by a fixed message.
     */
    private static String nodeToString(Node node)
            throws TransformerException {
        StringWriter sw = new StringWriter();
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            t.transform(new DOMSource(node), new StreamResult(sw));
        } catch (TransformerException te) {
            log.error("nodeToString Transformer Exception");
            throw new TransformerException("nodeToString Transformer Exception");
        }
        return sw.toString();
    }

    /**
     * Checks that the three input files exist, makes sure the output directory exists, reads the
     * author PEM certificate and passes its decoded DER bytes, with the key and CA paths, to
     * GeneratePkcs12Certificate.
     */
    public static boolean generatePkcs12Certificate(String authorCertPath, String authorCaCertPath,
    		String authorPrivKeyPath, String privPassword, String p12Password,  String outPkcs12Path)
    throws FileNotFoundException, InvalidParameterException, CertificateException, Exception{
    	
    	if(!(new File(authorCertPath)).exists()){
    		log.error("Can not find authorCertPath : "+authorCertPath);
    		throw new FileNotFoundException("Can not find authorCertPath : "+authorCertPath);
    	}
    	
    	if(!(new File(authorCaCertPath)).exists()){
    		log.error("Can not find authorCaCertPath : "+authorCaCertPath);
    		throw new FileNotFoundException("Can not find authorCaCertPath : "+authorCaCertPath);
    	}
    	
    	if(!(new File(authorPrivKeyPath)).exists()){
    		log.error("Can not find authorPrivKeyPath : "+authorPrivKeyPath);
    		throw new FileNotFoundException("Can not find authorPrivKeyPath : "+authorPrivKeyPath);
    	}
    	
    	
    	ArrayList<String> pathList = new ArrayList<String>();
        // The parent directory is derived by turning backslashes into slashes, splitting the
        // absolute path on "/" and rejoining all tokens but the last. For example,
        // "/tmp/out/a.p12" gives tmp, out, a.p12, then "/tmp/out/"; "C:\x\a.p12" gives "C:/x/".
        StringTokenizer stringTokenizer = new StringTokenizer(new File(outPkcs12Path).getAbsolutePath().replace("\\", "/"), "/");
        while(stringTokenizer.hasMoreTokens()){
            pathList.add(stringTokenizer.nextToken());
        }
        String outPkcs12Directory = "";
        // A leading slash is kept only when the absolute path starts with one, because
        // StringTokenizer drops empty tokens.
        if(new File(outPkcs12Path).getAbsolutePath().startsWith("/")) outPkcs12Directory = "/";
        for(int i=0; i<pathList.size()-1; i++){
            outPkcs12Directory = outPkcs12Directory + pathList.get(i) + "/";
        }
        
        // The result of mkdirs is not checked; if creation fails, the error appears when the
        // output file is opened.
        if(!(new File(outPkcs12Directory)).exists()){
        	log.debug("Can not find directory : "+outPkcs12Directory);
        	(new File(outPkcs12Directory)).mkdirs();
        	log.debug("Create directory : "+outPkcs12Directory);
        }
    	
    	boolean ret = true;
    	//Construct the authorCert item
    	authorCert = "";
    	
    	FileInputStream fileInputStream = new FileInputStream(authorCertPath);
        InputStreamReader inputStreamReader=new InputStreamReader(fileInputStream);
        BufferedReader bufferReader=new BufferedReader(inputStreamReader);
        String line = "";
        // Reading stops at the first empty line. Line breaks are dropped, so the base64 lines join
        // into one string before the PEM markers are removed.
        while((line = bufferReader.readLine())!= null){
        	if(line.equals("")) break;
        	else authorCert += line;
        }
        bufferReader.close();
        inputStreamReader.close();
        fileInputStream.close();
        
        // remove string "-----BEGIN CERTIFICATE-----"
    	authorCert = authorCert.replace("-----BEGIN CERTIFICATE-----","");
    	// remove string "-----END CERTIFICATE-----"
    	authorCert = authorCert.replace("-----END CERTIFICATE-----","");
    	
		// Each failure is rethrown with a generic message, so the detail is only in what the
		// callee logged.
		try {
			ret = GeneratePkcs12Certificate(p12Password, authorCaCertPath,
					DatatypeConverter.parseBase64Binary(authorCert),
					authorPrivKeyPath, privPassword, outPkcs12Path);
		} catch (FileNotFoundException e) {
			throw new FileNotFoundException("Error occured");
		} catch (InvalidParameterException e) {
			throw new InvalidParameterException("Error occured");
		} catch (CertificateException e) {
			throw new CertificateException("Error occured");
		} catch (Exception e) {
			throw new Exception("internal error occurred");
		}
    	if(ret){
    		log.debug("generate p12 file of author...OK");
    	}else{
    		log.error("generate p12 file of author...FAIL");
    	}
    	return ret;
    }
    
	/**
	 * Requires the profile and CA files to exist and creates the output directory. It parses the
	 * profile, verifies the signature over profileBaseString with the CA certificate's key, checks
	 * that the embedded PKCS12 opens with password, and only then writes it. If verification
	 * fails, it returns false and writes nothing.
	 */
	public static boolean getPkcs12Certificate(String profilePath,
			String profileCaCertPath, String outPkcs12Path, String password)
			throws FileNotFoundException, DOMException, InvalidKeyException,
			Exception {
		if(!(new File(profilePath)).exists()){
    		log.error("Can not find profilePath : "+profilePath);
    		throw new FileNotFoundException("Can not find profilePath : "+profilePath);
    	}
    	
    	if(!(new File(profileCaCertPath)).exists()){
    		log.error("Can not find profileCaCertPath : "+profileCaCertPath);
    		throw new FileNotFoundException("Can not find profileCaCertPath : "+profileCaCertPath);
    	}
    	
    	ArrayList<String> pathList = new ArrayList<String>();
        StringTokenizer stringTokenizer = new StringTokenizer(new File(outPkcs12Path).getAbsolutePath().replace("\\", "/"), "/");
        while(stringTokenizer.hasMoreTokens()){
            pathList.add(stringTokenizer.nextToken());
        }
        String outPkcs12Directory = "";
        if(new File(outPkcs12Path).getAbsolutePath().startsWith("/")) outPkcs12Directory = "/";
        for(int i=0; i<pathList.size()-1; i++){
            outPkcs12Directory = outPkcs12Directory + pathList.get(i) + "/";
        }
        
        if(!(new File(outPkcs12Directory)).exists()){
        	log.debug("Can not find directory : "+outPkcs12Directory);
        	(new File(outPkcs12Directory)).mkdirs();
        	log.debug("Create directory : "+outPkcs12Directory);
        }
		
		boolean ret = true;
		try {
			// Must be set before parseProfile, which reads the shared xmlPath field.
			xmlPath = profilePath;
			if (parseProfile()) {
				// verify registration signature
				byte[] distMessage = profileBaseString.getBytes();
				
				// The signature is checked with the public key of the CA certificate file, not the
				// certificate carried inside the profile.
				ret = VerifySignature(distMessage, profileSignature,
						profileCaCertPath);
				log.debug("Result of Distributor Verify: " + ret);

				if (ret) {
					// The Certificate element's text is itself a base64 PKCS12 store; once the
					// password check passes, it is written out byte for byte.
					byte[] p12 = DatatypeConverter.parseBase64Binary(profileCert);
					
					//check password
					ret = CheckPassword(p12,password);
					
					if(!ret){
						log.error("The password is incorrect for device-profile.xml");
						throw new InvalidKeyException("The password is incorrect for device-profile.xml");
					}

					FileOutputStream out = new FileOutputStream(outPkcs12Path);
					out.write(p12);
					out.close();

				} else {
					log.error("Failed to verify Signature");
				}
			} else {
				log.error("Failed to parse profile.xml");
				return false;
			}
		} catch (DOMException e) {
			log.error(e.getMessage());
			throw new DOMException(DOMException.WRONG_DOCUMENT_ERR,
					"Failed to parse profile.xml");
		}catch (InvalidKeyException e) {
			log.error(e.getMessage());
			throw new InvalidKeyException("invalid key exception occurred");
		} catch (Exception e) {
			log.error(e.getMessage());
			throw new Exception("internal error occurred");
		}
		return ret;
	}
	
	/**
	 * Opens the store with password and reads the key of the first alias only, using the same
	 * password. It returns false when that alias holds no key. An empty store, a wrong password or
	 * corrupt bytes all end in an InvalidKeyException.
	 */
	private static boolean CheckPassword(byte[] p12,String password) throws InvalidKeyException{
		
		boolean ret = false;
		try {
			KeyStore pkcs12Store = KeyStore.getInstance("PKCS12");

			InputStream p12Stream = new ByteArrayInputStream(p12);
			pkcs12Store.load(p12Stream, password.toCharArray());

			String alias = pkcs12Store.aliases().nextElement();
			PrivateKey prvkey = (PrivateKey) pkcs12Store.getKey(alias,
					password.toCharArray());

			if(prvkey != null){
				ret = true;
			}
		
		} catch (Exception e) {
			log.error(e.getMessage());
			throw new InvalidKeyException("invalid key exception");
		}
		return ret;
	}
	
	/**
	 * Decrypts the key file with passwordKey through PKCS8Key, then rebuilds the decrypted PKCS8
	 * bytes as an RSA key. A non-RSA key or a bad password ends in an InvalidParameterException.
	 * The try-with-resources block closes the stream on every path.
	 */
	private static PrivateKey loadEncryptedPrivateKey(String privKeyPath, String passwordKey) throws InvalidParameterException{
		PKCS8Key p8Key = null;
		try (FileInputStream fileStream = new FileInputStream(privKeyPath)) {

			p8Key = new PKCS8Key(fileStream, passwordKey.toCharArray());
			byte[] decodedString = p8Key.getDecryptedBytes();
			PKCS8EncodedKeySpec p8KeySpec = new PKCS8EncodedKeySpec(
					decodedString);
			RSAPrivateCrtKey privateKey = (RSAPrivateCrtKey) KeyFactory
					.getInstance("RSA").generatePrivate(p8KeySpec);
			if (privateKey != null) {
				return privateKey;
			} else {
				log.debug("Failed to read private key file.");
			}
			if (fileStream != null)
				fileStream.close();
		} catch (Exception e) {
			log.error("Generic Exception caught." + e.getMessage());
			throw new InvalidParameterException("Generic Exception caught." + e.getMessage());
		}
		return null;
	}

	/**
	 * Reads one X.509 certificate from the current position of bis. Closing the stream is left to
	 * the caller.
	 */
	private static X509Certificate loadCertificate(BufferedInputStream bis) throws CertificateException, Exception {
		X509Certificate cert = null;
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			cert = (X509Certificate) cf.generateCertificate(bis);
		}catch (CertificateException e) {
			log.error("CertificateException is catched." + e.getMessage());
			throw new CertificateException("CertificateException is catched." + e.getMessage());
		}catch (Exception e) {
			log.error("Generic Exception caught." + e.getMessage());
			throw new Exception("Generic Exception caught." + e.getMessage());
		}
		return cert;
	}

	/**
	 * Returns false when the signature simply does not match, and throws when the message is null
	 * or the certificate or algorithm cannot be used. The signature string is base64-decoded
	 * before checking.
	 */
	static boolean VerifySignature(byte[] message, String signature,
			String signatureCertFilePath) throws NoSuchAlgorithmException,
			SignatureException, Exception {
		boolean check = false;
		try {
			Signature verifier = null;

			if (message == null) {
				throw new IllegalArgumentException("Message argument is null.");
			}

			verifier = Signature.getInstance(m_signatureAlgorithm);
			FileInputStream fis = new FileInputStream(signatureCertFilePath);
			BufferedInputStream bis = new BufferedInputStream(fis);
			Certificate signatureCert = loadCertificate(bis);
			fis.close();
			PublicKey key = signatureCert.getPublicKey();
			if (key == null) {
				throw new IllegalArgumentException(
						"Public key argument is null.");
			}

			byte[] signatureBytes = DatatypeConverter.parseBase64Binary(signature);

			verifier.initVerify(key);
			verifier.update(message);
			check = verifier.verify(signatureBytes);
		} catch (NoSuchAlgorithmException e) {
			log.error("Failed to create the signature instance with the given algorithm.");
			throw new NoSuchAlgorithmException("Failed to create the signature instance with the given algorithm.");
		} catch (SignatureException e) {
			log.error("Failed to update the message.");
			throw new SignatureException("Failed to update the message.");
		} catch (Exception e) {
			log.debug("Generic Exception caught." + e.getMessage());
			throw new Exception("Generic Exception caught." + e.getMessage());
		}
		return check;
	}

	/**
	 * Builds an empty in-memory PKCS12 store with a single entry, "UserCertificate", holding the
	 * private key and the chain [user certificate, CA certificate]. The same password protects
	 * both the entry and the file.
	 */
	private static boolean GeneratePkcs12Certificate(
			String passwordp12, String certificateCAFilePath,
			byte[] userCertBytes, String privKeyPath, String passwordKey, String filepath) 
				throws FileNotFoundException, InvalidParameterException, CertificateException, Exception 
	{

		try {
			Certificate trustCert = null;

			// The key is loaded before the null checks, so a bad key path or key password fails
			// before the other arguments are looked at.
			PrivateKey privateKey = loadEncryptedPrivateKey(privKeyPath,passwordKey);
			if (privateKey == null) {
				throw new InvalidParameterException("Private Key is null.");
			}
			if (passwordp12 == null) {
				throw new InvalidParameterException("Password argument is null.");
			}
			if (userCertBytes == null) {
				throw new FileNotFoundException("Certificate list argument is null.");
			}
			if (filepath == null) {
				throw new FileNotFoundException("File Path is null.");
			}

			// load the CA certificate
			FileInputStream fis = new FileInputStream(certificateCAFilePath);
			BufferedInputStream bis = new BufferedInputStream(fis);
			trustCert = loadCertificate(bis);
			fis.close();

			Certificate[] certificateArray = null;

			// userCertBytes are the DER bytes decoded from the author PEM file.
			InputStream is = new ByteArrayInputStream(userCertBytes);
			bis = new BufferedInputStream(is);
			
			Certificate userCert = loadCertificate(bis);
			
			// The chain lists the end-entity certificate first and the CA certificate after it,
			// the order expected for a key entry's chain.
			certificateArray = new Certificate[] {
					userCert,
					trustCert };

			KeyStore keyStore = null;
			
			keyStore = KeyStore.getInstance(m_keystore_pkcs12);
			// load(null, null) initializes an empty store; setKeyEntry would throw on an
			// uninitialized KeyStore.
			keyStore.load(null, null);
			keyStore.setKeyEntry(
					"UserCertificate",
					privateKey,
					passwordp12.toCharArray(),
					certificateArray);

			FileOutputStream fOut = new FileOutputStream(filepath);
			keyStore.store(fOut, passwordp12.toCharArray());
			fOut.close();
		}catch (InvalidParameterException e) {
			log.error("Key store type should be PKCS12 or any other valid entry.");
			throw new InvalidParameterException("Key store type should be PKCS12 or any other valid entry.");
		}catch (CertificateException e) {
			log.error("Pass a valid PKCS12 structure along with correct password for storing it.");
			throw new CertificateException("Pass a valid PKCS12 structure along with correct password for storing it.");
		}catch (Exception e) {
			log.error("Generic Exception caught." + e.getMessage());
			throw new Exception("Generic Exception caught." + e.getMessage());
		}

		return true;
	}
}
