// Stand-in for the device's keystore: a JCA provider named "AndroidKeyStore", which Android
// supplies on a device and Robolectric does not. Test class path only; the host side (start
// harness, tests) registers it with AndroidKeyStoreStandIn.install(). It does the real work with
// the JVM's own providers: KeyPairGenerator "EC"/"RSA" initialised with a KeyGenParameterSpec
// makes a real key pair, keeps it under the spec's alias for the life of the JVM and gives it a
// certificate chain: without an attestation challenge one self-signed certificate (subject, serial
// and validity from the spec, as on a device); with a challenge a leaf carrying Android's key
// description extension (OID 1.3.6.1.4.1.11129.2.1.17 with the challenge, security level
// "software") signed by a stand-in intermediate and root. Signatures made with the stored private
// key verify with the certificate's public key. Certificates are DER built with BouncyCastle's
// ASN.1 classes (bcprov, which Robolectric brings) and signed with the JVM's Signature.
package stubs.keystore;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.security.auth.x500.X500Principal;

/** The "AndroidKeyStore" provider: KeyStore "AndroidKeyStore", KeyPairGenerator "EC" and "RSA". */
public final class AndroidKeyStoreStandIn extends Provider {
    public static final String NAME = "AndroidKeyStore";
    /** Android's key description (attestation) extension. */
    static final String KEY_DESCRIPTION_OID = "1.3.6.1.4.1.11129.2.1.17";

    /**
     * alias -> entry. Shared with a stand-in registered earlier from another class loader (another
     * Robolectric sandbox), so keys live as long as the JVM. Holds JDK types only.
     */
    private static Map<String, KeyStore.PrivateKeyEntry> entries = new ConcurrentHashMap<>();
    private static final Map<String, Date> created = new ConcurrentHashMap<>();

    public AndroidKeyStoreStandIn() {
        super(NAME, "1.0", "stand-in for the device's AndroidKeyStore (test side, JDK keys)");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyPairGenerator.EC", Generator.Ec.class.getName());
        put("KeyPairGenerator.RSA", Generator.Rsa.class.getName());
    }

    /**
     * Registers the stand-in (at the end of the provider list, so plain JDK algorithm look-ups are
     * not affected). Idempotent; a stand-in of another class loader is replaced and its keys kept.
     */
    @SuppressWarnings("unchecked")
    public static synchronized void install() {
        Provider old = Security.getProvider(NAME);
        if (old != null && old.getClass() == AndroidKeyStoreStandIn.class) return;
        if (old != null) {
            try {
                entries = (Map<String, KeyStore.PrivateKeyEntry>) old.getClass().getMethod("sharedEntries").invoke(null);
            } catch (ReflectiveOperationException | ClassCastException e) {
                // not ours: its keys stay with it
            }
            Security.removeProvider(NAME);
        }
        Security.addProvider(new AndroidKeyStoreStandIn());
    }

    /** The alias -> entry map (used by install() of another class loader's copy). */
    public static Map<String, KeyStore.PrivateKeyEntry> sharedEntries() {
        return entries;
    }

    // KeyStore ---------------------------------------------------------------------------------

    /** KeyStore "AndroidKeyStore": load(null), aliases, containsAlias, getKey/getEntry, certificates, deleteEntry. */
    public static final class Store extends KeyStoreSpi {
        @Override public void engineLoad(InputStream stream, char[] password) throws IOException {
            // Here a stream gives an IOException and a password is ignored. The platform keystore
            // throws IllegalArgumentException for a non-null stream and for a non-null password.
            if (stream != null) throw new IOException("AndroidKeyStore takes no stream: load(null)");
        }

        @Override public void engineLoad(KeyStore.LoadStoreParameter param) throws IOException {
            if (param != null) throw new IllegalArgumentException("AndroidKeyStore: load(null) only");
        }

        @Override public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("AndroidKeyStore cannot be stored");
        }

        @Override public Key engineGetKey(String alias, char[] password) {
            KeyStore.PrivateKeyEntry e = entries.get(alias);
            return e == null ? null : e.getPrivateKey();
        }

        /** Entries take no password, as on a device: getEntry(alias, null). */
        @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            return entries.get(alias);
        }

        @Override public boolean engineEntryInstanceOf(String alias, Class<? extends KeyStore.Entry> entryClass) {
            return entries.containsKey(alias) && entryClass.isAssignableFrom(KeyStore.PrivateKeyEntry.class);
        }

        @Override public Certificate[] engineGetCertificateChain(String alias) {
            KeyStore.PrivateKeyEntry e = entries.get(alias);
            return e == null ? null : e.getCertificateChain();
        }

        @Override public Certificate engineGetCertificate(String alias) {
            KeyStore.PrivateKeyEntry e = entries.get(alias);
            return e == null ? null : e.getCertificate();
        }

        @Override public Date engineGetCreationDate(String alias) {
            return created.get(alias);
        }

        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            // Only a private key with a chain is taken, and the password is ignored. The platform
            // keystore also imports secret keys such as AES, using a KeyProtection for their
            // purposes; setEntry with a KeyProtection reaches KeyStoreSpi's default here, which
            // takes only password protection.
            if (!(key instanceof PrivateKey) || chain == null || chain.length == 0) {
                throw new UnsupportedOperationException("AndroidKeyStore stand-in keeps private keys with a chain only");
            }
            put(alias, new KeyStore.PrivateKeyEntry((PrivateKey) key, chain));
        }

        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("AndroidKeyStore: no encoded key import");
        }

        @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
            // The platform keystore stores trusted certificate entries; this stub throws instead,
            // and engineIsCertificateEntry is always false.
            throw new UnsupportedOperationException("AndroidKeyStore stand-in: no trusted certificate entries");
        }

        @Override public void engineDeleteEntry(String alias) {
            entries.remove(alias);
            created.remove(alias);
        }

        @Override public Enumeration<String> engineAliases() {
            return Collections.enumeration(new ArrayList<>(entries.keySet()));
        }

        @Override public boolean engineContainsAlias(String alias) {
            return entries.containsKey(alias);
        }

        @Override public int engineSize() {
            return entries.size();
        }

        @Override public boolean engineIsKeyEntry(String alias) {
            return entries.containsKey(alias);
        }

        @Override public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, KeyStore.PrivateKeyEntry> e : entries.entrySet()) {
                if (e.getValue().getCertificate().equals(cert)) return e.getKey();
            }
            return null;
        }
    }

    private static void put(String alias, KeyStore.PrivateKeyEntry entry) {
        entries.put(alias, entry);
        created.put(alias, new Date());
    }

    // KeyPairGenerator ------------------------------------------------------------------------

    /** KeyPairGenerator "EC"/"RSA" of AndroidKeyStore: needs a KeyGenParameterSpec; stores the pair under its alias. */
    public abstract static class Generator extends KeyPairGeneratorSpi {
        private final String algorithm;
        private KeyGenParameterSpec spec;
        private SecureRandom random;

        Generator(String algorithm) {
            this.algorithm = algorithm;
        }

        public static final class Ec extends Generator {
            public Ec() {
                super(KeyProperties.KEY_ALGORITHM_EC);
            }
        }

        public static final class Rsa extends Generator {
            public Rsa() {
                super(KeyProperties.KEY_ALGORITHM_RSA);
            }
        }

        @Override public void initialize(int keysize, SecureRandom random) {
            throw new IllegalArgumentException("AndroidKeyStore " + algorithm + ": initialise with a KeyGenParameterSpec");
        }

        @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            // The platform generator also accepts the older KeyPairGeneratorSpec; here only a
            // KeyGenParameterSpec passes.
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("AndroidKeyStore " + algorithm + " needs a KeyGenParameterSpec, got " + params);
            }
            KeyGenParameterSpec s = (KeyGenParameterSpec) params;
            if (s.getKeystoreAlias() == null || s.getKeystoreAlias().isEmpty()) {
                throw new InvalidAlgorithmParameterException("KeyGenParameterSpec without alias");
            }
            if (s.getPurposes() == 0) throw new InvalidAlgorithmParameterException("KeyGenParameterSpec without purposes");
            // Purposes and authorisations such as user authentication are stored but never
            // enforced. A key here signs or decrypts whatever it was made for, where a device
            // refuses use outside its purposes or before the user authenticates.
            this.spec = s;
            this.random = random;
        }

        @Override public KeyPair generateKeyPair() {
            if (spec == null) throw new IllegalStateException("AndroidKeyStore " + algorithm + " not initialised");
            try {
                KeyPairGenerator jdk = KeyPairGenerator.getInstance(algorithm, jdkProvider(algorithm));
                AlgorithmParameterSpec p = spec.getAlgorithmParameterSpec();
                int size = spec.getKeySize();
                if (algorithm.equals(KeyProperties.KEY_ALGORITHM_EC)) {
                    // The platform accepts EC size 224 (secp224r1). Here every size other than 384
                    // and 521, 224 included, gives secp256r1.
                    if (p == null) p = new ECGenParameterSpec(size == 384 ? "secp384r1" : size == 521 ? "secp521r1" : "secp256r1");
                } else if (p == null) {
                    p = new RSAKeyGenParameterSpec(size > 0 ? size : 2048, RSAKeyGenParameterSpec.F4);
                }
                if (random != null) jdk.initialize(p, random); else jdk.initialize(p);
                KeyPair pair = jdk.generateKeyPair();
                Certificate[] chain = chainFor(spec, algorithm, pair);
                // The stored private key is an ordinary JDK key, so getEncoded returns its PKCS#8
                // bytes. A device's keystore private key keeps its material in the keystore and
                // returns null there.
                put(spec.getKeystoreAlias(), new KeyStore.PrivateKeyEntry(pair.getPrivate(), chain));
                return pair;
            } catch (Exception e) {
                throw new ProviderException("AndroidKeyStore stand-in: " + e, e);
            }
        }
    }

    private static Provider jdkProvider(String algorithm) {
        // the JVM's own generators (Conscrypt under Robolectric, else SunEC / SunRsaSign), never this provider
        for (Provider p : Security.getProviders("KeyPairGenerator." + algorithm)) {
            if (!(p instanceof AndroidKeyStoreStandIn) && !p.getName().equals(NAME)) return p;
        }
        throw new ProviderException("no JDK KeyPairGenerator for " + algorithm);
    }

    // Certificates ----------------------------------------------------------------------------

    /** The stand-in attestation CA (intermediate and root), made once per class loader. */
    private static final class Ca {
        static final KeyPair ROOT_KEYS = ecPair();
        static final KeyPair INTERMEDIATE_KEYS = ecPair();
        static final X500Principal ROOT = new X500Principal("CN=Stand-in Key Attestation Root, O=stubs.keystore (test side)");
        static final X500Principal INTERMEDIATE = new X500Principal("CN=Stand-in Key Attestation Intermediate, O=stubs.keystore (test side)");
        static final X509Certificate ROOT_CERT;
        static final X509Certificate INTERMEDIATE_CERT;

        static {
            try {
                Date from = new Date(System.currentTimeMillis() - 86400_000L), to = new Date(4102444800_000L);
                ROOT_CERT = certificate(ROOT, ROOT, BigInteger.ONE, from, to, ROOT_KEYS.getPublic(), ROOT_KEYS.getPrivate(), true, null);
                INTERMEDIATE_CERT = certificate(INTERMEDIATE, ROOT, BigInteger.TWO, from, to, INTERMEDIATE_KEYS.getPublic(),
                        ROOT_KEYS.getPrivate(), true, null);
            } catch (Exception e) {
                throw new ExceptionInInitializerError(e);
            }
        }

        private static KeyPair ecPair() {
            try {
                KeyPairGenerator g = KeyPairGenerator.getInstance("EC", jdkProvider("EC"));
                g.initialize(new ECGenParameterSpec("secp256r1"));
                return g.generateKeyPair();
            } catch (Exception e) {
                throw new ExceptionInInitializerError(e);
            }
        }
    }

    static Certificate[] chainFor(KeyGenParameterSpec spec, String algorithm, KeyPair pair) throws Exception {
        X500Principal subject = spec.getCertificateSubject() != null ? spec.getCertificateSubject() : new X500Principal("CN=fake");
        BigInteger serial = spec.getCertificateSerialNumber() != null ? spec.getCertificateSerialNumber() : BigInteger.ONE;
        Date from = spec.getCertificateNotBefore() != null ? spec.getCertificateNotBefore() : new Date(0);
        Date to = spec.getCertificateNotAfter() != null ? spec.getCertificateNotAfter() : new Date(2461449600_000L);
        byte[] challenge = spec.getAttestationChallenge();
        if (challenge == null) {
            // no attestation: one certificate, self-signed with the new key (as a device does)
            return new Certificate[] {certificate(subject, subject, serial, from, to, pair.getPublic(), pair.getPrivate(), false, null)};
        }
        Extension description = new Extension(new ASN1ObjectIdentifier(KEY_DESCRIPTION_OID), false,
                new DEROctetString(keyDescription(spec, algorithm, pair, challenge)));
        X509Certificate leaf = certificate(subject, Ca.INTERMEDIATE, serial, from, to, pair.getPublic(),
                Ca.INTERMEDIATE_KEYS.getPrivate(), false, description);
        return new Certificate[] {leaf, Ca.INTERMEDIATE_CERT, Ca.ROOT_CERT};
    }

    /** KeyDescription: version 200 (KeyMint), security level 0 (software) for both, the challenge, lists. */
    private static byte[] keyDescription(KeyGenParameterSpec spec, String algorithm, KeyPair pair, byte[] challenge) throws IOException {
        ASN1EncodableVector auth = new ASN1EncodableVector();
        ASN1EncodableVector purposes = new ASN1EncodableVector();
        // KeyMint purposes: ENCRYPT 0, DECRYPT 1, SIGN 2, VERIFY 3 (Android's bit flags 1, 2, 4, 8)
        for (int bit = 0; bit < 4; bit++) {
            if ((spec.getPurposes() & (1 << bit)) != 0) purposes.add(new ASN1Integer(bit));
        }
        auth.add(new DERTaggedObject(true, 1, new DERSet(purposes)));
        auth.add(new DERTaggedObject(true, 2, new ASN1Integer(algorithm.equals(KeyProperties.KEY_ALGORITHM_EC) ? 3 : 1)));
        int bits = pair.getPublic() instanceof ECPublicKey
                ? ((ECPublicKey) pair.getPublic()).getParams().getCurve().getField().getFieldSize()
                : ((java.security.interfaces.RSAPublicKey) pair.getPublic()).getModulus().bitLength();
        auth.add(new DERTaggedObject(true, 3, new ASN1Integer(bits)));
        if (spec.isDigestsSpecified()) {
            ASN1EncodableVector digests = new ASN1EncodableVector();
            for (String d : spec.getDigests()) {
                int code = switch (d) {
                    case KeyProperties.DIGEST_NONE -> 0;
                    case KeyProperties.DIGEST_MD5 -> 1;
                    case KeyProperties.DIGEST_SHA1 -> 2;
                    case KeyProperties.DIGEST_SHA224 -> 3;
                    case KeyProperties.DIGEST_SHA256 -> 4;
                    case KeyProperties.DIGEST_SHA384 -> 5;
                    default -> 6;
                };
                digests.add(new ASN1Integer(code));
            }
            auth.add(new DERTaggedObject(true, 5, new DERSet(digests)));
        }
        ASN1Encodable[] description = {
                new ASN1Integer(200), new ASN1Enumerated(0), new ASN1Integer(200), new ASN1Enumerated(0),
                new DEROctetString(challenge), new DEROctetString(new byte[0]),
                new DERSequence(auth), new DERSequence(new ASN1EncodableVector())
        };
        return new DERSequence(description).getEncoded(ASN1Encoding.DER);
    }

    /** An X.509 v3 certificate, DER built with BouncyCastle's ASN.1 classes, signed with the JDK. */
    static X509Certificate certificate(X500Principal subject, X500Principal issuer, BigInteger serial, Date from, Date to,
            PublicKey key, PrivateKey signer, boolean ca, Extension extra) throws Exception {
        boolean ec = signer.getAlgorithm().equals("EC");
        AlgorithmIdentifier sigAlg = ec
                ? new AlgorithmIdentifier(X9ObjectIdentifiers.ecdsa_with_SHA256)
                : new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
        V3TBSCertificateGenerator g = new V3TBSCertificateGenerator();
        g.setSerialNumber(new ASN1Integer(serial));
        g.setSignature(sigAlg);
        g.setIssuer(X500Name.getInstance(issuer.getEncoded()));
        g.setSubject(X500Name.getInstance(subject.getEncoded()));
        g.setStartDate(new Time(from));
        g.setEndDate(new Time(to));
        g.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(key.getEncoded()));
        List<Extension> ext = new ArrayList<>();
        if (ca) {
            ext.add(new Extension(Extension.basicConstraints, true, new BasicConstraints(true).getEncoded(ASN1Encoding.DER)));
            ext.add(new Extension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign).getEncoded(ASN1Encoding.DER)));
        } else {
            ext.add(new Extension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature).getEncoded(ASN1Encoding.DER)));
        }
        if (extra != null) ext.add(extra);
        g.setExtensions(new Extensions(ext.toArray(new Extension[0])));
        TBSCertificate tbs = g.generateTBSCertificate();
        Signature s = Signature.getInstance(ec ? "SHA256withECDSA" : "SHA256withRSA");
        s.initSign(signer);
        s.update(tbs.getEncoded(ASN1Encoding.DER));
        ASN1EncodableVector cert = new ASN1EncodableVector();
        cert.add(tbs);
        cert.add(sigAlg);
        cert.add(new DERBitString(s.sign()));
        byte[] der = new DERSequence(cert).getEncoded(ASN1Encoding.DER);
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }
}
