/*
 * Checks the author and distributor signatures embedded in a profile XML file and, if both are
 * valid, writes one PKCS#12 keystore for each signer. The public GeneratePkcs12Certificate first
 * checks that the four key and certificate files exist. It then stores the XML path in a static
 * field and calls domParse. domParse fills the other static string fields with the two Base64
 * certificates, the two signatures and the two signed strings. The signed strings are made by
 * removing signature elements from the DOM and serializing what is left. VerifySignature checks
 * each signature against its string. The private GeneratePkcs12Certificate then combines a
 * decrypted PKCS#8 key, the profile certificate and the CA certificate into a keystore file.
 * Results pass between these methods only through static fields, so domParse must run before the
 * fields are read in the same call.
 */
package security;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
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

public class OldProfileCrypto 
{
    /**
     * Algorithm name given to Signature.getInstance for both the author and the distributor check.
     */
    private static String m_signatureAlgorithm = "SHA1WithRSA";	//SHA1 with RSA.
    /**
     * Keystore type given to KeyStore.getInstance, so each output file is written in PKCS12
     * format.
     */
    private static String m_keystore_pkcs12 = "PKCS12";
    /**
     * domParse takes no arguments and reads its input path only from this field, so the public
     * entry point must set it first.
     */
    private static String xmlPath = null;
    /**
     * Base64 text of the first Certificate element; the public entry point decodes it into the
     * author keystore's end-entity certificate.
     */
    private static String AuthorCert = null;
    /**
     * Base64 text of the last Certificate element after the first; with three Certificate
     * elements, the third one ends up here.
     */
    private static String DistCert = null;	
    private static String AuthorSignature = null;
    private static String DistributorSignature = null;
    /**
     * The exact text the author signature is checked against, built by domParse after both
     * signature elements are removed.
     */
    private static String AuthorBaseString = null;
    /**
     * The exact text the distributor signature is checked against; it still contains the
     * AuthorSignature element.
     */
    private static String DistBaseString = null;
    private static Logger log		= LoggerFactory.getLogger(OldProfileCrypto.class);
   
    // Parsing xml file
    private static boolean domParse() 	
    {
        // Any exception here, including a missing file or a missing element, prints a stack trace
        // and returns false, so the caller sees only a generic DOMException. The signatures are
        // read before filterElements mutates the DOM, and that order is required.
        try
        {
            log.debug("Start ProfileCryto...OK");
            // A null xmlPath makes this constructor throw NullPointerException, which the catch
            // below turns into false.
            File xmlFile = new File(xmlPath); 	// Take a xml file

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities or DTDs
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(xmlFile);
            // normalize merges adjacent text nodes, so getFirstChild returns each element's full
            // text as one Text node.
            doc.getDocumentElement().normalize();

            // get Certificate from Xml
            NodeList CertNodeList = doc.getElementsByTagName("Certificate");
            // Index 0 in document order goes to AuthorCert and every later index overwrites
            // DistCert; with only one Certificate element, DistCert keeps its previous value.
            for(int s=0; s<CertNodeList.getLength() ; s++)
            {
                Node itemNode = CertNodeList.item(s);
                if(itemNode.getNodeType() == Node.ELEMENT_NODE)
                {
                    Element element = (Element)CertNodeList.item(s);
                    // The cast expects the element's first child to be text. An empty element
                    // gives null and a NullPointerException on getData; a leading comment or child
                    // element gives a ClassCastException. Both are caught below.
                    Text elementData = (Text)element.getFirstChild();
                    if (s==0)
                        AuthorCert = elementData.getData();	//Get Element String
                    else 
                        DistCert = elementData.getData();
                }
            }
            // get AuthorSignature from Xml
            NodeList list = doc.getElementsByTagName("AuthorSignature");
            // Only the first AuthorSignature is used; if none exists, item(0) is null and the
            // dereference below ends in the catch.
            Element element = (Element)list.item(0);
            Text elementData = (Text)element.getFirstChild();
            AuthorSignature = elementData.getData();	//Get Element String
            // get DistributorSignature from Xml
            NodeList list1 = doc.getElementsByTagName("DistributorSignature");
            Element element1 = (Element)list1.item(0);
            Text elementData1 = (Text)element1.getFirstChild();
            DistributorSignature = elementData1.getData();	//Get Element String

            // Get DistBaseString from xml file
            filterElements(doc, "DistributorSignature");
            // The same root node is serialized again below, and that second serialization reflects
            // both removals.
            Node rootElement = doc.getDocumentElement();
            DistBaseString = nodeToString(rootElement);
            // CRLF is turned into LF first, so the blank-line pattern only has to handle a single
            // LF ending.
            DistBaseString = DistBaseString.replace("\r\n", "\n");
            // Drops lines that are empty or hold only whitespace, for example where removed
            // elements left indented gaps. With "<a>\n   \n<b/>", the match is "   \n", giving
            // "<a>\n<b/>". The signer must have produced exactly this text, so changing this
            // pattern or the transformer settings changes what is verified.
            DistBaseString = DistBaseString.replaceAll( "(?m)^\\s*$[\n\r]{1,}", "");

            // Get AuthorBaseString from xml file
            filterElements(doc, "AuthorSignature");
            AuthorBaseString = nodeToString(rootElement);
            AuthorBaseString = AuthorBaseString.replace("\r\n", "\n");
            AuthorBaseString = AuthorBaseString.replaceAll("(?m)^\\s*$[\n\r]{1,}", "");
        } catch (Exception e){
            e.printStackTrace();
            return false;
        }
        log.debug("dom parse done...OK");
        return true;
    }

    /**
     * Removes every element named filter at any depth below parent; parent itself is never tested.
     * Elements that do not match are searched recursively, while the subtree of a removed element
     * is not. The NodeList is live and shifts left after removeChild, so i-- makes the loop look
     * at the same index again. For children [A, Sig, B], removing Sig at index 1 and retrying
     * index 1 visits B rather than skipping it.
     */
    private static void filterElements(Node parent, String filter)
    {
        NodeList children = parent.getChildNodes();

        for(int i = 0; i < children.getLength(); i++) 
        {
            Node child = children.item(i);

            if(child.getNodeType() == Node.ELEMENT_NODE) 
            {
                if(child.getNodeName().equals(filter)) 
                {
                    parent.removeChild(child);
                    i--;
                }
                else {
                    filterElements(child, filter);
                }
            }		
        }
    }

    /**
     * Serializes node to XML text using the default Transformer, with no XML declaration and with
     * INDENT set to yes. Any indentation the transformer adds becomes part of the string whose
     * bytes are verified. A TransformerException, including one raised while creating the
     * transformer, is rethrown as a plain Exception that keeps only the message.
     */
    private static String nodeToString(Node node) throws Exception
    {
        StringWriter sw = new StringWriter();
        try 
        {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            t.transform(new DOMSource(node), new StreamResult(sw));
        } catch (TransformerException e) {
            log.debug("nodeToString Transformer Exception");
            throw new Exception(e.getMessage());
        }
        return sw.toString();
    }
    
    /************************************************************** 
    * Description   	:	Verify the author and distributor signatures of the profile.
                                If both are valid, generate p12 Certificates
    * Function     	:	public static boolean GeneratePkcs12Certificate()
    * Input  Param 	: 	String xmlFilePath : path of profile
                                String authorCaCertPath : pem File
                                String distCaCertPath : pem file
                                String authorPrivKeyPath : private key file
                                String distPrivaKeyPath : private key file
                                String privPassword : password of private key
                                String p12Password : password of p12 file
                                String authorOutFilePath : path of author out file
                                String distOutFilePath : path of distributor out file
    * Return  	: 	boolean true : success to generate p12 files
    *                        false : fail to generate p12files
    ***************************************************************/ 
    public static boolean GeneratePkcs12Certificate(String xmlFilePath, String authorCaCertPath, String distCaCertPath,
        String authorPrivKeyPath,String distPrivaKeyPath,String privPassword, String p12Password, String authorOutFilePath, String distOutFilePath)
            throws java.io.FileNotFoundException, 
                    java.security.InvalidParameterException, 
                    java.security.cert.CertificateException, org.w3c.dom.DOMException, Exception 
    {
        // ret carries the result through the nested steps. A signature that fails to verify skips
        // every later step and comes back as false rather than as an exception.
        boolean ret = true;
        try
        {
            // Only these four files are checked up front; a missing profile XML shows up later as
            // the DOMException thrown when domParse returns false.
            File authCaCertFile = new File(authorCaCertPath);
            File distCaCertFile = new File(distCaCertPath);
            File authorPrivKeyFile = new File(authorPrivKeyPath);
            File distPrivKeyFile = new File(distPrivaKeyPath);
            
            //Check is there any files exist or not
            if (!authCaCertFile.exists()){
                    log.error("Can not find authorCaCertPath : "+ authorCaCertPath);
                    throw new java.io.FileNotFoundException("Can not find authorCaCertPath : "+ authorCaCertPath);
            }
            if (!distCaCertFile.exists()){
                    log.error("Can not find distCaCertPath : "+ distCaCertPath);
                    throw new java.io.FileNotFoundException("Can not find distCaCertPath : "+ distCaCertPath);
            }
            if (!authorPrivKeyFile.exists()){
                    log.error("Can not find authorPrivKeyPath : "+ authorPrivKeyPath);
                    throw new java.io.FileNotFoundException("Can not find authorPrivKeyPath : "+ authorPrivKeyPath);
            }
            if (!distPrivKeyFile.exists()){
                    log.error("Can not find distPrivaKeyPath : "+ distPrivaKeyPath);
                    throw new java.io.FileNotFoundException("Can not find distPrivaKeyPath : "+ distPrivaKeyPath);
            }
            // Must be set before domParse, which reads only this static field.
            xmlPath =	xmlFilePath;
            if (!domParse())
            {
                    log.debug("Failed to parse xml");
                    // This lands in the DOMException handler below and is rethrown there with a
                    // generic message.
                    throw new org.w3c.dom.DOMException(org.w3c.dom.DOMException.WRONG_DOCUMENT_ERR , "Failed to parse profile.xml");
            }

            // getBytes uses the JVM default charset, so for non-ASCII profile text the bytes
            // verified depend on that setting.
            byte[] authorMessage =	AuthorBaseString.getBytes();
            // The author CA certificate file has two roles: its public key checks the author
            // signature, and later the same file becomes the second certificate in the author
            // keystore chain.
            ret = VerifySignature(authorMessage, AuthorSignature, authorCaCertPath);
            log.debug("Result of Author Verify: " + ret);	

            // The distributor signature is checked only after the author signature passes; an
            // author failure returns false without reading DistributorSignature further.
            if (ret)	// Verify Distributor Sign
            {
                byte[] distMessage = DistBaseString.getBytes();
                ret = VerifySignature(distMessage, DistributorSignature, distCaCertPath);
                log.debug("Result of Distributor Verify: " + ret);	
                if (ret)
                {
                    log.debug("Generating Files..");
                    System.out.printf("capath = %s,outPath = %s",authorCaCertPath, authorOutFilePath);
                    //Generate p12 Files for Author and Distributor
                    log.debug("==============================================================");
                    // The author keystore pairs the certificate decoded from the profile with the
                    // author private key file. Both signers share privPassword for their keys and
                    // p12Password for their output files.
                    ret = GeneratePkcs12Certificate(p12Password, authorCaCertPath,
                        DatatypeConverter.parseBase64Binary(AuthorCert),
                            authorPrivKeyPath, privPassword, authorOutFilePath);
                    if (ret)
                    {
                        log.debug("generate p12 file of author...OK");
                        System.out.printf("capath = %s, outPath = %s", distCaCertPath, distOutFilePath);
                        // Runs only after the author file has been written, so a failure here
                        // still leaves the author keystore on disk.
                        ret = GeneratePkcs12Certificate(p12Password, distCaCertPath,
                                DatatypeConverter.parseBase64Binary(DistCert),
                                    distPrivaKeyPath, privPassword, distOutFilePath);
                        if (ret)
                        {
                            log.debug("generate p12 file of distributor...OK");
                        }
                        else
                        {
                            log.debug("generate p12 file of distributor...FAIL");
                        }
                    }
                    else
                    {
                        log.debug("generate p12 file of author...FAIL");
                    }

                }
            }
            log.debug("Everthing Done..");
            return ret;
        } catch (java.io.FileNotFoundException e) {
                // Each handler rethrows the same type with a fixed message, dropping the original
                // message and cause. Checked types not listed, such as KeyStoreException,
                // IOException or SignatureException from the helpers, reach the last handler and
                // become a plain Exception.
                throw new java.io.FileNotFoundException("Error occured");
        } catch (java.security.InvalidParameterException e){
                throw new java.security.InvalidParameterException("Error occured");
        } catch (java.security.cert.CertificateException e){
                throw new java.security.cert.CertificateException("Error occured");
        } catch (org.w3c.dom.DOMException e){
                throw new org.w3c.dom.DOMException(org.w3c.dom.DOMException.WRONG_DOCUMENT_ERR, "Error occured");
        } catch (Exception e){
                throw new Exception("internal error occurred");
        }
    }
    
    /************************************************************** 
    * Description   	:	Load the p8(private key file).
    * Function     	:	private static PrivateKey loadEncryptedPrivateKey()
    * Input  Param 	: String privKeyPath   // private key file path
                              String passwordKey // password
    * Return  	: 	PrivateKey : decrypted private key
    ***************************************************************/ 
    private static java.security.PrivateKey loadEncryptedPrivateKey(String privKeyPath,
                                    String passwordKey) throws java.security.InvalidParameterException {
        // The key file is decrypted with the commons-ssl PKCS8Key class. Its decrypted bytes are
        // unencrypted PKCS#8 DER, which the RSA KeyFactory turns into a key object.
        PKCS8Key p8Key = null;

        // try-with-resources closes the stream on every path. A null passwordKey, a wrong password
        // or an unreadable file throws inside this block.
        try (FileInputStream fileStream = new FileInputStream(privKeyPath)) {
            p8Key = new PKCS8Key(fileStream, passwordKey.toCharArray());
            byte[] decodedString = p8Key.getDecryptedBytes();
            PKCS8EncodedKeySpec p8KeySpec = new PKCS8EncodedKeySpec(decodedString);
            // A non-RSA key fails in generatePrivate, and an RSA key that is not in CRT form fails
            // this cast; both end in the catch below.
            java.security.interfaces.RSAPrivateCrtKey privateKey =
                    (java.security.interfaces.RSAPrivateCrtKey) KeyFactory.getInstance("RSA")
                    .generatePrivate(p8KeySpec);			
            if((privateKey != null))	
            {
                return privateKey;
            } else {
                log.debug("Failed to read private key file.");
                if (fileStream != null)
                    fileStream.close();
                return null;
            }
        } catch (Exception e) {
            // Every failure becomes InvalidParameterException with the original message appended,
            // so callers cannot tell a missing file from a wrong password by type.
            log.error("Generic Exception caught."+ e.getMessage());
            throw new java.security.InvalidParameterException("Generic Exception caught."+ e.getMessage());
        }
    }
    
    /************************************************************** 
    * Description   	:	Load the Certificate
    * Function     	:	private static X509Certificate loadCertificate()
    * Input  Param 	: BufferedInputStream bis   // Certificate String
    * Return  	: 	X509Certificate// Certificate
    ***************************************************************/ 
    private static X509Certificate loadCertificate(BufferedInputStream bis) throws java.security.cert.CertificateException,
            Exception
    {
        // generateCertificate reads one certificate, PEM or DER, from the stream's current
        // position. The stream is not closed here, so the caller must close it.
        X509Certificate cert = null;
        CertificateFactory cf;
        try {
            cf = CertificateFactory.getInstance("X.509");
            cert = (X509Certificate) cf.generateCertificate(bis);
            return cert;
        } catch (java.security.cert.CertificateException e) {
            // The original CertificateException's message goes only to the debug log; the
            // exception thrown to the caller has no message.
            log.debug("CertificateException is catched."+e.getMessage());
            throw new java.security.cert.CertificateException();
        } catch (Exception e) {
            throw new java.security.cert.CertificateException(e.getMessage());
        }
    }
    
    /************************************************************** 
    * Description   	:	Verify the Base64 signature of the message
                                with the public key of the given certificate.
    * Function     	:	static boolean VerifySignature()
    * Input  Param 	: 	byte[] message  // message from xml
                            String signature // Signature 
                            String signatureCertFilePath   // a signature cert file path
    * Return  	: 	boolean true : valid signature
                                false : invalid signature
    ***************************************************************/

    static boolean VerifySignature(byte[] message, String signature,
            String signatureCertFilePath) throws java.security.NoSuchAlgorithmException,
                                                java.security.InvalidKeyException,
                                                java.security.SignatureException, Exception {
        boolean check = false;

        try{
            Signature verifier = null;
            // A null message raises IllegalArgumentException, which is not one of the specific
            // handlers, so the caller receives a bare Exception.
            if (message == null) {
                throw new IllegalArgumentException("Message argument is null.");
            }

            //Get an instance of Signature with SHA1withRSA.
            //This algorithm requires public key in the certificate.
            verifier = Signature.getInstance(m_signatureAlgorithm);
            //load a signature cert
            FileInputStream fis = new FileInputStream(signatureCertFilePath);
            BufferedInputStream bis = new BufferedInputStream(fis);

            //Parse the certificate
            Certificate signatureCert = loadCertificate(bis);
            // Closing the underlying FileInputStream releases the file once the certificate has
            // been parsed; the buffered wrapper is not needed after that.
            fis.close();
            // Signature Verify by the certificate's public key
            PublicKey key = signatureCert.getPublicKey();//sign public key

            if (key == null) {
                throw new IllegalArgumentException("Public key argument is null.");
            }
            //get a signature buffer
            byte[] signatureBytes = DatatypeConverter.parseBase64Binary(signature);
            //Initialaze the Signature object to verify with public key
            verifier.initVerify(key); 
            //update the message that Signature should verify.
            verifier.update(message);
            //verity signature with given signature.
            check = verifier.verify(signatureBytes);
            // verify returns false for well-formed signature bytes that do not match, which the
            // caller treats as a plain failure. Bytes that cannot be parsed as a signature may
            // instead throw SignatureException.
            return check;
        } catch (java.security.NoSuchAlgorithmException e) {
            // Each specific exception is rethrown as a new instance with no message or cause; only
            // the debug line records which step failed.
            log.debug("Failed to create the signature instance with the given algorithm.");
            throw new java.security.NoSuchAlgorithmException();
        } catch (java.security.InvalidKeyException e) {
            log.debug("Provide public key is not valid.");
            throw new java.security.InvalidKeyException();
        } catch (java.security.SignatureException e) {
            log.debug("Failed to update the message.");
            throw new java.security.SignatureException();
        } catch (Exception e) {
            // Other failures, such as a missing certificate file or a CertificateException from
            // loadCertificate, print to standard output and are rethrown as a bare Exception.
            e.printStackTrace(System.out);
            log.debug("Generic Exception caught."+e.getMessage());
            throw new Exception();		
        }
    }
    
    /************************************************************** 
    * Description   	:	Generate a p12 certificate.
    * Function     	:	private static boolean GeneratePkcs12Certificate()
    * Input  Param 	: String passwordp12     //password of p12 file
                                String certificateCAFilePath  // path of CA pem file
                            byte[] userCertBytes  // user certificate bytes
                            String privKeyPath    // private key file path
                            String passwordKey    // password of key
  		  			String filepath   //a path of a to-be-made p12  
    * Return  	: 	boolean true : p12 file generated
    ***************************************************************/ 
    private static boolean GeneratePkcs12Certificate(String passwordp12,
        String certificateCAFilePath,
        byte[] userCertBytes,
        String privKeyPath,
        String passwordKey,
        String filepath) throws 
                                java.security.KeyStoreException,
                                java.security.NoSuchAlgorithmException,
                                java.security.cert.CertificateException,
                                java.io.IOException,
                                java.security.InvalidParameterException, Exception 
    {

        // Builds a new, empty, in-memory PKCS12 store holding one key entry under the alias
        // "UserCertificate". The same passwordp12 protects both the entry and the store file. The
        // method returns true or throws; it never returns false.
        try {			
            //Generate Private Key
            PrivateKey privateKey = loadEncryptedPrivateKey(privKeyPath, passwordKey);

            // The key file is read and decrypted before the argument checks below, so a null
            // passwordp12 is reported only after that work succeeds.
            if (privateKey == null) {
                throw new java.security.InvalidParameterException("Private Key is null.");
            }		
            if (passwordp12 == null) {
                throw new java.security.InvalidParameterException("Password argument is null.");
            }
            if ((userCertBytes == null)) {
                throw new java.security.InvalidParameterException("Certificate list argument is null.");
            }
            if (filepath == null) 
            {
                throw new java.security.InvalidParameterException("File Path is null.");
            }

            // The CA certificate comes from a file, while the end-entity certificate comes from
            // the decoded profile bytes wrapped in a new stream below.
            FileInputStream fis = new FileInputStream(certificateCAFilePath);
            BufferedInputStream bis = new BufferedInputStream(fis);

            //bis is BufferdInputStream containing pem file
            Certificate trustCert = loadCertificate(bis);
            fis.close();

            InputStream is = new ByteArrayInputStream(userCertBytes);
            bis = new BufferedInputStream(is);

            //Generate the Certificate Chain - User Certificate -> CA Certificate
            Certificate[] certificateArray = {loadCertificate(bis), trustCert};

            // Generate PKCS12 file
            KeyStore keyStore = null;
            keyStore = KeyStore.getInstance(m_keystore_pkcs12);
            // load with nulls initializes an empty keystore; without it, setKeyEntry throws
            // KeyStoreException because the store is not loaded.
            keyStore.load(null, null);
            String desX509CertificateAlias = "UserCertificate";
            keyStore.setKeyEntry(desX509CertificateAlias, privateKey,
                   passwordp12.toCharArray(), certificateArray);
            // Creates or truncates filepath, so an existing keystore at that path is replaced.
            FileOutputStream fOut = new FileOutputStream(filepath);
            keyStore.store(fOut, passwordp12.toCharArray());
            fOut.close();
            return true;
        } catch (java.security.KeyStoreException e) {
            // Each handler keeps only the message. A FileNotFoundException from reading the CA
            // file or opening the output is caught as IOException and rethrown as a plain
            // IOException. The InvalidParameterException from the checks above reaches its own
            // handler because it is unchecked and is not caught earlier.
            log.debug("Key store type should be PKCS12 or any other valid entry.");
            throw new java.security.KeyStoreException(e.getMessage());
        } catch (java.security.NoSuchAlgorithmException e) {
            log.debug("Algorithm should be valid such as RSA or any other valid entry.");
            throw new java.security.NoSuchAlgorithmException(e.getMessage());
        } catch (java.security.cert.CertificateException e) {
            log.debug("Certificate is not vaild.");
            throw new java.security.cert.CertificateException(e.getMessage());	
        } catch (java.io.IOException e) {
            log.debug("IO operation error occured.");
            throw new java.io.IOException(e.getMessage());	
        } catch (java.security.InvalidParameterException e) {
            log.debug("Invalid parameter");
            throw new java.security.InvalidParameterException(e.getMessage());	
        } catch (Exception e) {
            e.printStackTrace(System.out);
            log.debug("Generic Exception caught."+e.getMessage());
            throw new Exception(e.getMessage());	
        }
    }
}
