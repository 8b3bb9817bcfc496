/*
 * Loads, or creates on first use, a 2048-bit RSA key pair in the Android Keystore that is limited
 * to decryption with PKCS#1 padding. It exposes the public half as Base64 text, and the private
 * key only to code in this package. It also derives a channel identifier. That identifier is the
 * lowercase hex MD5 of the normalized XMDS URL followed by the server key and the hardware key.
 * `load` is static and synchronized, so concurrent callers in one process cannot both find the
 * alias missing and each generate a pair.
 */
package br.com.zaltania.player.control;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;

public final class XmrIdentity {
    private static final String KEYSTORE = "AndroidKeyStore";
    private static final String ALIAS = "zaltania-xmr-rsa";
    private static final char[] HEX = "0123456789abcdef".toCharArray();
    private final PrivateKey privateKey;
    private final String publicKey;
    private XmrIdentity(KeyStore.PrivateKeyEntry privateEntry) {
        // The public key is read from the entry's certificate, and NO_WRAP encodes it as a single
        // Base64 line with no line breaks.
        privateKey = privateEntry.getPrivateKey(); publicKey = Base64.encodeToString(privateEntry.getCertificate().getPublicKey().getEncoded(), Base64.NO_WRAP);
    }
    public static synchronized XmrIdentity load(Context context) throws IOException {
        try {
            KeyStore store = KeyStore.getInstance(KEYSTORE);
            // A KeyStore must be loaded before it can be queried; the Android Keystore takes no
            // input stream, so null is passed.
            store.load(null);
            // Generates the RSA pair in the Keystore only the first time.
            if (!store.containsAlias(ALIAS)) { KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA,KEYSTORE); generator.initialize(new KeyGenParameterSpec.Builder(ALIAS,KeyProperties.PURPOSE_DECRYPT).setKeySize(2048).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1).build()); generator.generateKeyPair(); }
            KeyStore.Entry entry = store.getEntry(ALIAS, null);
            // A missing alias, or an entry of any other kind, ends here as an IOException instead
            // of a null identity.
            if (!(entry instanceof KeyStore.PrivateKeyEntry privateEntry)) {
                throw new IOException("Identidade XMR indisponível no Android Keystore");
            }
            return new XmrIdentity(privateEntry);
        } catch (GeneralSecurityException securityFailure) { throw new IOException("Falha ao carregar a identidade XMR", securityFailure); }
    }
    public String publicKey() { return publicKey; } PrivateKey privateKey() { return privateKey; }
    public String channel(String cmsBaseUrl, String serverKey, String hardwareKey) { return channelFor(cmsBaseUrl, serverKey, hardwareKey); }
    /**
     * Trailing slashes are stripped and "/xmds.php" is appended unless the path already ends with
     * it, so a base ending in "/app//" becomes ".../app/xmds.php". The 16-byte digest is written
     * as 32 hex characters, high nibble first, so byte 0xA7 becomes "a7".
     */
    static String channelFor(String cmsBaseUrl,String serverKey,String hardwareKey) { String xmdsUrl=cmsBaseUrl; while(xmdsUrl.endsWith("/")) xmdsUrl=xmdsUrl.substring(0,xmdsUrl.length()-1); if(!URI.create(xmdsUrl).getPath().endsWith("/xmds.php")) xmdsUrl+="/xmds.php"; try { byte[] digest=MessageDigest.getInstance("MD5").digest((xmdsUrl+serverKey+hardwareKey).getBytes(StandardCharsets.UTF_8)); char[] output=new char[digest.length*2]; for(int index=0;index<digest.length;index++){ output[index*2]=HEX[(digest[index]&0xFF)>>>4]; output[index*2+1]=HEX[digest[index]&0x0F]; } return new String(output); } catch(GeneralSecurityException invalid) { throw new IllegalStateException("Identificador XMR indisponível",invalid); } }
}
