package app.mivevik.common;

import app.mivevik.net.Logger;
import app.mivevik.net.LocalStorage;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Creates and uses a device key for signing nonces.
 * <p>
 * On API 24+ an EC P-256 key is generated in Android Keystore, with an attestation challenge
 * when the device supports it. On API 23 an EC P-256 key is generated without attestation.
 * Below API 23 an RSA-2048 key pair is generated and stored in local storage.
 *
 * <p><b>Methods:</b></p>
 * <ul>
 *   <li>{@link #createAttestationData(String)} – Main entry point for initial attestation</li>
 *   <li>{@link #signNonce(String)} – Signs nonces for subsequent authenticated requests</li>
 *   <li>{@link #deleteAttestKeys()} – Deletes the stored keys</li>
 * </ul>
 */

public abstract class KeyAttestor {

    /**
     * The HMAC key is the UTF-8 bytes of the 44-character Base64URL text of SHA-256(fingerprint),
     * not the raw 32-byte digest, so the receiver must derive it the same way. For nonce "abc" and
     * timestamp 42 the signed text is "abc|42". The result is padded Base64URL, 44 characters
     * long.
     */
    static String computeTimestampHmac(String nonce, long timestamp, String keyFingerprint)
            throws InvalidKeyException, NoSuchAlgorithmException {
        // Compute HMAC-SHA256(nonce + "|" + timestamp, key)
        // Key is SHA-256(key_fingerprint)
        String keyHash = sha256Base64(keyFingerprint);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(keyHash.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String data = nonce + "|" + timestamp;
        return Base64.getUrlEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Generates an EC P-256 signing key with an attestation challenge.
     */
    private static void generateAttestedKey(String nonce) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
        // This uses the same alias as every other EC path, so signNonce and loadPublicKey find the
        // key. It is only reached when no key exists under the alias. The attestation challenge
        // needs API 24, which the caller guarantees.
        KeyPairGenerator kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
                "device_attest_key",
                KeyProperties.PURPOSE_SIGN)
                .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setAttestationChallenge(nonce.getBytes(StandardCharsets.UTF_8))
                .setKeySize(256)
                .build();
        kpg.initialize(spec);
        kpg.generateKeyPair();
    }

    private static void generateKeyIfMissing()
            throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
        // An existing key is kept whether or not it was attested, so a later call cannot add
        // attestation to it.
        if (hasAttestKey()) {
            return;
        }

        KeyPairGenerator kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
                "device_attest_key",
                KeyProperties.PURPOSE_SIGN)
                .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setKeySize(256)
                .build();
        kpg.initialize(spec);
        kpg.generateKeyPair();
    }

    /**
     * Generate legacy RSA key pair if missing (below API 23, no certificate chain).
     */
    private static void generateLegacyKeyPair() throws NoSuchAlgorithmException {
        // Only the private key's presence is checked, which is the same test hasAttestKey uses
        // below API 23.
        if (hasLegacyKey()) {
            return;
        }

        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair keyPair = kpg.generateKeyPair();

        // Keys are stored as Base64URL of the PKCS#8 private and X.509 public encodings, the forms
        // that signNonce and loadPublicKey decode.
        LocalStorage.putString("legacy_priv_key",
                Base64.getUrlEncoder().encodeToString(keyPair.getPrivate().getEncoded()));
        LocalStorage.putString("legacy_pub_key",
                Base64.getUrlEncoder().encodeToString(keyPair.getPublic().getEncoded()));
    }

    /**
     * Deletes the device key from Android Keystore, or the legacy keys from local storage.
     */
    public static void deleteAttestKeys() {
        // The API 23 boundary must match hasAttestKey, loadPublicKey and signNonce. Keystore
        // errors are ignored, so a failed delete is silent.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            try {
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
                keyStore.deleteEntry("device_attest_key");
            } catch (Exception ignored) {
            }
        } else {
            // Below API 23 — no AndroidKeyStore
            LocalStorage.remove("legacy_priv_key");
            LocalStorage.remove("legacy_pub_key");
        }
    }

    private static String sha256Base64(String input)
            throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(input.getBytes(StandardCharsets.UTF_8));
        return Base64.getUrlEncoder().encodeToString(digest.digest());
    }

    /**
     * Creates attestation data (public key, key fingerprint) on first use.
     * <p>
     * Returns a Map with:
     * - reused: boolean - whether the key already existed
     * - method: String - "ec_attestation", "ec_no_attestation", or "rsa_legacy"
     * - pub_key: String - public key (X.509)
     * - key_fingerprint: String - SHA-256 hash of public key
     * - cert_chain: List - certificate chain (only with "ec_attestation", otherwise null)
     */
    public static Map createAttestationData(String nonce) throws Exception {
        Map result = new HashMap();

        // This is evaluated before any key is generated, so it reports the state on entry.
        result.put("reused", hasAttestKey());

        int androidVersion = Build.VERSION.SDK_INT;

        if (androidVersion >= Build.VERSION_CODES.N) {
            // Android 7.0 (API 24) and above - EC256 keys
            boolean hasAttestation = isAttestationSupported(nonce);
            if (hasAttestation) {
                result.put("method", "ec_attestation");
                // This may be an empty list if the keystore returns no chain.
                result.put("cert_chain", getCertificateChainPem());
            } else {
                // No valid attestation chain
                generateKeyIfMissing();
                result.put("method", "ec_no_attestation");
                result.put("cert_chain", null);
            }
        } else if (androidVersion >= Build.VERSION_CODES.M) {
            // Android 6.0 (API 23) - EC256 keys without attestation
            generateKeyIfMissing();
            result.put("method", "ec_no_attestation");
            result.put("cert_chain", null);
        } else {
            // Android 5.x and below - RSA keys
            generateLegacyKeyPair();
            result.put("method", "rsa_legacy");
            result.put("cert_chain", null);
        }

        // Load the public key (works for both EC and RSA)
        PublicKey pubKey = loadPublicKey();
        result.put("pub_key", Base64.getUrlEncoder().encodeToString(pubKey.getEncoded()));

        // Compute and set key fingerprint
        String keyFingerprint = computeKeyFingerprint(pubKey);
        result.put("key_fingerprint", keyFingerprint);

        return result;
    }

    /**
     * Returns a list containing the certificate chain (PEM format, base64 encoded),
     * or an empty list if the key has no chain.
     */
    private static List getCertificateChainPem()
            throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);

        // The order is as the keystore returns it, leaf first. hasValidCertChain treats the last
        // entry as the root.
        Certificate[] certs = keyStore.getCertificateChain("device_attest_key");
        List certChain = new ArrayList();
        if (certs == null) {
            return certChain;
        }

        for (Certificate cert : certs) {
            // The body is one line of padded Base64URL.
            String pem = "-----BEGIN CERTIFICATE-----\n" +
                    Base64.getUrlEncoder().encodeToString(cert.getEncoded()) +
                    "\n-----END CERTIFICATE-----";
            certChain.add(pem);
        }
        return certChain;
    }

    /**
     * Computes the SHA-256 fingerprint of a public key.
     */
    private static String computeKeyFingerprint(PublicKey pubKey) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        byte[] hash = md.digest(pubKey.getEncoded());
        return Base64.getUrlEncoder().encodeToString(hash);
    }

    /**
     * Loads the public key from KeyStore, or the legacy key from local storage.
     */
    private static PublicKey loadPublicKey() throws Exception {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            Certificate cert = keyStore.getCertificate("device_attest_key");
            return cert.getPublicKey();
        } else {
            String b64 = LocalStorage.getString("legacy_pub_key");
            if (b64 == null) {
                throw new Exception("Legacy pub key not found");
            }
            byte[] decoded = Base64.getUrlDecoder().decode(b64);
            return KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(decoded));
        }
    }

    /**
     * Checks if the device certificate chain appears valid.
     */
    private static boolean hasValidCertChain() {
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            Certificate[] certificates = ks.getCertificateChain("device_attest_key");

            // A lone certificate does not count as a chain, so at least two are required.
            if (certificates == null || certificates.length <= 1) {
                return false;
            }

            X509Certificate rootCertificate = (X509Certificate) certificates[certificates.length - 1];
            String dn = rootCertificate.getSubjectDN().getName().toLowerCase();

            // A root whose subject contains "fake", in any letter case, is rejected.
            return !dn.contains("fake");
        } catch (Exception e) {
            Logger.logError(e);
            return false;
        }
    }

    /**
     * Checks if the attestation signing key exists.
     * For API 23+, checks AndroidKeyStore.
     * Below API 23, checks LocalStorage.
     */
    private static boolean hasAttestKey() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            try {
                KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
                ks.load(null);
                // Any keystore error is reported as no key, which leads callers to generate one.
                return ks.containsAlias("device_attest_key");
            } catch (Exception e) {
                return false;
            }
        } else {
            return hasLegacyKey();
        }
    }

    /**
     * Checks if a legacy RSA key exists in LocalStorage (below API 23).
     */
    private static boolean hasLegacyKey() {
        return LocalStorage.hasKey("legacy_priv_key");
    }

    /**
     * Signs a nonce using:
     * - API 23+: SHA256withECDSA with private key from AndroidKeyStore
     * - Below API 23: SHA256withRSA with private key decoded from LocalStorage
     * <p>
     * Returns Base64URL‑encoded signature.
     */
    public static String signNonce(String nonce) throws Exception {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // Android 6.0 and above: AndroidKeyStore-backed signing
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            // AndroidKeyStore keys take no password, so null is passed. The key may come from
            // either EC generation path.
            PrivateKey priv = (PrivateKey) ks.getKey("device_attest_key", null);

            // The signature is a DER-encoded ECDSA signature over SHA-256 of the UTF-8 nonce.
            Signature sig = Signature.getInstance("SHA256withECDSA");
            sig.initSign(priv);
            sig.update(nonce.getBytes(StandardCharsets.UTF_8));
            return Base64.getUrlEncoder().encodeToString(sig.sign());
        } else {
            // Android 5.x and below: legacy RSA signing
            String b64Priv = LocalStorage.getString("legacy_priv_key");
            if (b64Priv == null) {
                throw new Exception("Legacy key not found");
            }

            byte[] decoded = Base64.getUrlDecoder().decode(b64Priv);
            PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(decoded);
            PrivateKey priv = KeyFactory.getInstance("RSA").generatePrivate(spec);

            // This is a PKCS#1 v1.5 RSA signature with SHA-256, matching the stored PKCS#8 key.
            Signature sig = Signature.getInstance("SHA256withRSA");
            sig.initSign(priv);
            sig.update(nonce.getBytes(StandardCharsets.UTF_8));
            return Base64.getUrlEncoder().encodeToString(sig.sign());
        }
    }

    /**
     * Generates the attested key if missing and returns whether its certificate chain appears valid.
     */
    private static boolean isAttestationSupported(String nonce)
            throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
        if (hasAttestKey()) {
            // An existing key keeps the chain from its generation, so the challenge in that chain
            // is the nonce passed then, not this one.
            return hasValidCertChain();
        }

        try {
            generateAttestedKey(nonce);
            return hasValidCertChain();
        } catch (ProviderException e) {
            Logger.logError(e);
            return false;
        }
    }
}
