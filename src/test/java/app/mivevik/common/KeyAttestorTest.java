/*
 * Exercises KeyAttestor and App.initAttestation on the AndroidKeyStore that
 * AndroidKeyStoreStandIn.install sets up. Each test starts with the alias empty. forget clears the
 * key, the LocalStorage entries and App.attestationParams afterwards, so no state reaches the next
 * test. assertSigned recomputes, from the device public key alone, every value a server would
 * check. The tests cover a first attestation with its chain, reuse of an existing key, recovery
 * after a key that cannot sign, and a key whose certificate carries no chain.
 */
package app.mivevik.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import app.mivevik.net.DeviceInfo;
import app.mivevik.net.LocalStorage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import stubs.keystore.AndroidKeyStoreStandIn;

/** Device key attestation on the keystore stand-in, and the params in the device JSON. */
@RunWith(RobolectricTestRunner.class)
public class KeyAttestorTest {
    /**
     * The alias under which the tests read the device key and plant their own keys; it must match
     * the alias KeyAttestor uses.
     */
    private static final String ALIAS = "device_attest_key";

    @Before
    public void freshKeystore() {
        // install comes first, so that deleteAttestKeys acts on the keystore it has just set up.
        AndroidKeyStoreStandIn.install();
        KeyAttestor.deleteAttestKeys();
    }

    /** LocalStorage keeps its values in a static cache: later tests in this JVM start without these. */
    @After
    public void forget() {
        KeyAttestor.deleteAttestKeys();
        // uuid is removed as well, because buildDeviceJson in the first test stores one.
        for (String key : new String[] {"key_fingerprint", "pub_key", "attest_method", "uuid"}) LocalStorage.remove(key);
        App.attestationParams = null;
    }

    private static PublicKey devicePublicKey() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        // load(null) must be called before an AndroidKeyStore instance can read its entries.
        ks.load(null);
        return ks.getCertificate(ALIAS).getPublicKey();
    }

    private static String b64(byte[] b) {
        // URL-safe but padded: a 32-byte SHA-256 digest becomes 44 characters ending in "=", the
        // form the params are compared in.
        return Base64.getUrlEncoder().encodeToString(b);
    }

    /** The params a server checks: the nonce signed with the device key, its fingerprint, the timestamp HMAC. */
    private static void assertSigned(Map params) throws Exception {
        PublicKey pub = devicePublicKey();
        String nonce = (String) params.get("nonce");
        Signature sig = Signature.getInstance("SHA256withECDSA");
        sig.initVerify(pub);
        sig.update(nonce.getBytes(StandardCharsets.UTF_8));
        // The signature covers the nonce's UTF-8 bytes and arrives as URL-safe Base64.
        assertTrue(sig.verify(Base64.getUrlDecoder().decode((String) params.get("nonce_signature"))));
        // The fingerprint is SHA-256 of the encoded public key, so anyone holding pub_key can
        // recompute it.
        String fingerprint = b64(MessageDigest.getInstance("SHA-256").digest(pub.getEncoded()));
        assertEquals(fingerprint, params.get("key_fingerprint"));
        Mac mac = Mac.getInstance("HmacSHA256");
        // The HMAC key is itself derived from the fingerprint: the fingerprint text is hashed with
        // SHA-256, Base64-encoded, and its characters are used as the key bytes.
        String key = b64(MessageDigest.getInstance("SHA-256").digest(fingerprint.getBytes(StandardCharsets.UTF_8)));
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        // Nonce and timestamp are joined with "|"; for example, nonce "n" with timestamp "123"
        // gives "n|123".
        String text = nonce + "|" + params.get("nonce_timestamp");
        assertEquals(b64(mac.doFinal(text.getBytes(StandardCharsets.UTF_8))), params.get("nonce_ts_hmac"));
    }

    @Test
    public void initAttestationSignsAndDeviceJsonCarriesIt() throws Exception {
        // First use: an attested key, its chain and public key.
        App.initAttestation();
        Map first = App.attestationParams;
        assertEquals("ec_attestation", first.get("method"));
        List chain = (List) first.get("cert_chain");
        // A newly generated key comes with a chain of three certificates, each PEM-encoded, as the
        // first one shows.
        assertEquals(3, chain.size());
        assertTrue(((String) chain.get(0)).startsWith("-----BEGIN CERTIFICATE-----\n"));
        assertEquals(b64(devicePublicKey().getEncoded()), first.get("pub_key"));
        // The fingerprint is also kept in LocalStorage, which is why forget removes it.
        assertEquals(first.get("key_fingerprint"), LocalStorage.getString("key_fingerprint"));
        assertSigned(first);
        // The device JSON carries the same fingerprint and signature as App.attestationParams.
        JSONObject json = DeviceInfo.buildDeviceJson();
        assertEquals(first.get("key_fingerprint"), json.getString("key_fingerprint"));
        assertEquals(first.get("nonce_signature"), json.getString("nonce_signature"));
        // Later: the same key signs a new nonce; no public key or chain is sent again.
        App.initAttestation();
        Map again = App.attestationParams;
        // Each call signs a fresh nonce with the key it already has.
        assertNotEquals(first.get("nonce"), again.get("nonce"));
        assertFalse(again.containsKey("pub_key") || again.containsKey("cert_chain"));
        assertSigned(again);
        // deleteAttestKeys removes the key from the keystore.
        KeyAttestor.deleteAttestKeys();
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        assertFalse(ks.containsAlias(ALIAS));
    }

    @Test
    public void failedFirstSigningSendsThePublicKeyNextTime() throws Exception {
        // A key under the alias that cannot sign the nonce (RSA for SHA256withECDSA): the first use fails.
        KeyPairGenerator kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
        kpg.initialize(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN).build());
        kpg.generateKeyPair();
        App.initAttestation();
        // A signing failure leaves attestationParams null rather than partly filled.
        assertNull(App.attestationParams);
        // With a usable key the next call is a first use again: public key and chain are sent.
        KeyAttestor.deleteAttestKeys();
        App.initAttestation();
        assertNotNull(App.attestationParams);
        assertEquals(b64(devicePublicKey().getEncoded()), App.attestationParams.get("pub_key"));
        assertEquals(3, ((List) App.attestationParams.get("cert_chain")).size());
        assertSigned(App.attestationParams);
    }

    @Test
    public void keyWithoutChainIsNotAttested() throws Exception {
        // A key made without a challenge has one self-signed certificate: no attestation chain.
        KeyPairGenerator kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
        kpg.initialize(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN)
                .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256).build());
        kpg.generateKeyPair();
        // Called directly with the nonce "n". Because a key already sits under the alias, the
        // result is marked as reused.
        Map data = KeyAttestor.createAttestationData("n");
        assertEquals(true, data.get("reused"));
        assertEquals("ec_no_attestation", data.get("method"));
        // The lone self-signed certificate is not sent as a chain, but the public key still is.
        assertNull(data.get("cert_chain"));
        assertEquals(b64(devicePublicKey().getEncoded()), data.get("pub_key"));
    }
}
