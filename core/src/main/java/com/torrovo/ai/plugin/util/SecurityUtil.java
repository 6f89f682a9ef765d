/*
 * Keeps the server's cryptographic material and uses it to encrypt and decrypt strings with
 * AES-256-GCM. The constructor loads or creates a master secret, a salt and a master key under the
 * plugin's security folder, in that order, because the master key is derived from the other two.
 * deriveUserKey uses HMAC-SHA256 extract and expand to build a per-player, per-project key from
 * the player UUID, the project ID and the server salt, and stores the result in a bounded cache.
 * encrypt and decrypt share one Base64 layout: the IV followed by the ciphertext and its tag.
 */
package com.torrovo.ai.plugin.util;

import com.torrovo.ai.plugin.NSRAIPlugin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SecurityUtil {

    private static final String ALGORITHM = "AES";
    private static final String CIPHER_TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int GCM_IV_LENGTH = 12; // 12 bytes for GCM is recommended
    private static final int GCM_TAG_LENGTH = 16; // 16 bytes (128 bits) for GCM tag
    private static final int KEY_LENGTH_BITS = 256; // Standard for AES-256

    private static final String MASTER_KEY_FILE = "master.key";
    private static final String SALT_FILE = "server.salt";
    private static final String MASTER_SECRET_CONF_FILE = "master_secret.conf";
    private static final String SECURITY_FOLDER_NAME = "security";

    private final NSRAIPlugin plugin;
    private SecretKey serverMasterKey;
    private byte[] serverSalt;
    private byte[] masterSecretBytes; // This is the ikm for HKDF

    // Cache for derived user keys to avoid repeated derivation
    private final Map<String, SecretKey> userKeyCache = Collections.synchronizedMap(new LinkedHashMap<String, SecretKey>(256, 0.75f, true) {
        // The map is built with access order set to true, so each get moves an entry to the end.
        // Once a put raises the size above 512, the least recently used derived key is dropped.
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, SecretKey> eldest) {
            return size() > 512; // İstersen arttırabilirsin
        }
    });

    /**
     * All key material is set up before the constructor returns. If setup fails, the plugin is
     * disabled and the fields set so far stay as they are.
     */
    public SecurityUtil(NSRAIPlugin plugin) {
        this.plugin = plugin;
        loadOrCreateServerKeysAndSalt();
    }

    private void loadOrCreateServerKeysAndSalt() {
        File securityFolder = new File(plugin.getDataFolder(), SECURITY_FOLDER_NAME);
        if (!securityFolder.exists()) {
            securityFolder.mkdirs();
        }
        File masterKeyFile = new File(securityFolder, MASTER_KEY_FILE);
        File saltFile = new File(securityFolder, SALT_FILE);
        File masterSecretConfFile = new File(securityFolder, MASTER_SECRET_CONF_FILE);

        try {
            // Load or generate master_secret.conf (this is the IKM for HKDF)
            if (masterSecretConfFile.exists()) {
                // The file is read whole, whatever its length, and HMAC accepts a key of any
                // length.
                masterSecretBytes = Files.readAllBytes(masterSecretConfFile.toPath());
                plugin.getLogger().info("[NSR-AI Security] Loaded master secret.");
            } else {
                // Generate new random 32 bytes for master secret
                masterSecretBytes = generateRandomBytes(32);
                Files.write(masterSecretConfFile.toPath(), masterSecretBytes);
                // Clearing read access for everyone first and then granting it to the owner leaves
                // the file readable only by the owner; the reverse order would also clear the
                // owner's bit.
                masterSecretConfFile.setReadable(false, false); // Set permissions
                masterSecretConfFile.setReadable(true, true); // Owner read
                masterSecretConfFile.setWritable(false, false);
                masterSecretConfFile.setWritable(true, true); // Owner write
                plugin.getLogger().info("[NSR-AI Security] Generated and saved new master secret.");
            }

            // Load or generate server.salt
            if (saltFile.exists()) {
                serverSalt = Files.readAllBytes(saltFile.toPath());
                plugin.getLogger().info("[NSR-AI Security] Loaded server salt.");
            } else {
                serverSalt = generateRandomBytes(16); // Generate new random 16 bytes for salt
                Files.write(saltFile.toPath(), serverSalt);
                saltFile.setReadable(false, false); // Set permissions
                saltFile.setReadable(true, true); // Owner read
                saltFile.setWritable(false, false);
                saltFile.setWritable(true, true); // Owner write
                plugin.getLogger().info("[NSR-AI Security] Generated and saved new server salt.");
            }

            // Load or generate master.key.
            // The server master key is derived with HKDF (Extract/Expand) from masterSecretBytes and serverSalt,
            // so it is deterministic from the stored secrets.
            if (masterKeyFile.exists()) {
                // An existing file is used as is and is never derived again from the secret and
                // salt. Its bytes become the AES key directly.
                byte[] encodedKey = Files.readAllBytes(masterKeyFile.toPath());
                serverMasterKey = new SecretKeySpec(encodedKey, ALGORITHM);
                plugin.getLogger().info("[NSR-AI Security] Loaded server master key.");
            } else {
                // Generate master key using HKDF-like structure (Extract/Expand)
                // For 'Extract', use masterSecretBytes as IKM and serverSalt as salt.
                serverMasterKey = generateMasterKey(masterSecretBytes, serverSalt);
                Files.write(masterKeyFile.toPath(), serverMasterKey.getEncoded());
                masterKeyFile.setReadable(false, false); // Set permissions
                masterKeyFile.setReadable(true, true); // Owner read
                masterKeyFile.setWritable(false, false);
                masterKeyFile.setWritable(true, true); // Owner write
                plugin.getLogger().info("[NSR-AI Security] Generated and saved new server master key.");
            }

        } catch (IOException | InvalidKeyException | NoSuchAlgorithmException e) {
            // Only these three checked exception types are caught here; any other exception
            // propagates out of the constructor.
            plugin.getLogger().log(Level.SEVERE, "[NSR-AI Security] FATAL: Crypto init failed. Disabling plugin.", e);
            plugin.getServer().getPluginManager().disablePlugin(plugin);
        }
    }

    // HKDF-Extract (uses HmacSHA256)
    private byte[] hkdfExtract(byte[] salt, byte[] ikm) throws NoSuchAlgorithmException, InvalidKeyException {
        // The extract step returns HMAC-SHA256 of ikm keyed by the salt, which is always 32 bytes.
        Mac hmacSha256 = Mac.getInstance("HmacSHA256");

        // Salt boşsa, HMAC-SHA256 outputLength kadar sıfırlardan oluşan salt kullanılır
        if (salt == null || salt.length == 0) {
            // SecretKeySpec rejects an empty key, so a missing salt is replaced by 32 zero bytes.
            salt = new byte[hmacSha256.getMacLength()]; // Default to hash output length
        }

        hmacSha256.init(new SecretKeySpec(salt, "HmacSHA256"));
        return hmacSha256.doFinal(ikm);
    }

    // HKDF-Expand (uses HmacSHA256)
    private byte[] hkdfExpand(byte[] prk, byte[] info, int outputLength) throws NoSuchAlgorithmException, InvalidKeyException {
        Mac hmacSha256 = Mac.getInstance("HmacSHA256");
        hmacSha256.init(new SecretKeySpec(prk, "HmacSHA256"));

        // Each round computes HMAC of the previous block, then info, then the counter. For 32
        // bytes, one round copies all 32. For 40 bytes, the first round fills offsets 0 to 31 and
        // the second copies 8 bytes to offset 32.
        byte[] okm = new byte[outputLength]; // Output Keying Material
        byte[] T = new byte[0]; // T(0) array
        int bytesRemaining = outputLength;
        byte counter = 1; // Counter for T(i) generation

        while (bytesRemaining > 0) {
            hmacSha256.update(T); // Feed previous T(i-1)
            if (info != null && info.length > 0) {
                hmacSha256.update(info); // Optional context info
            }
            // The counter is a single byte, so it starts at 1 and increases by one each round.
            hmacSha256.update(counter); // Append counter byte

            T = hmacSha256.doFinal(); // T(i)
            int bytesToCopy = Math.min(bytesRemaining, T.length);
            System.arraycopy(T, 0, okm, outputLength - bytesRemaining, bytesToCopy);

            bytesRemaining -= bytesToCopy;
            counter++;
        }
        return okm;
    }

    /**
     * Both server key setup and this public method derive a 32-byte AES key from secret and salt,
     * using no info value.
     */
    public SecretKey generateMasterKey(byte[] secret, byte[] salt) throws NoSuchAlgorithmException, InvalidKeyException {
        // For the server master key, we treat 'masterSecretBytes' as the 'secret' for HKDF Extract
        // and 'serverSalt' as the 'salt'.
        byte[] prk = hkdfExtract(salt, secret); // PRK is the pseudorandom key
        byte[] derivedKeyBytes = hkdfExpand(prk, null, KEY_LENGTH_BITS / 8); // Expand to desired key length in bytes
        return new SecretKeySpec(derivedKeyBytes, ALGORITHM);
    }

    public SecretKey deriveUserKey(UUID playerUuid, String projectId)
            throws NoSuchAlgorithmException, InvalidKeyException {

        // The cache key is the Base64 SHA-256 of uuid:projectId. A null projectId becomes the text
        // null in both this key and the derivation input.
        String cacheKey = hashSha256(playerUuid.toString() + ":" + projectId);
        SecretKey cached = userKeyCache.get(cacheKey);
        if (cached != null) return cached;

        String userKeyMaterial = playerUuid.toString() + ":" + projectId;
        byte[] userKeyBytes = userKeyMaterial.getBytes(StandardCharsets.UTF_8);

        // Only the UUID, the project ID and the server salt feed this derivation; the master
        // secret and the master key take no part.
        byte[] prk = hkdfExtract(serverSalt, userKeyBytes);
        byte[] derivedKeyBytes = hkdfExpand(prk, null, KEY_LENGTH_BITS / 8);

        SecretKeySpec key = new SecretKeySpec(derivedKeyBytes, ALGORITHM);
        userKeyCache.put(cacheKey, key);
        return key;
    }

    public String encrypt(String plainText, SecretKey secretKey) throws Exception {
        byte[] plainTextBytes = plainText.getBytes(StandardCharsets.UTF_8);

        // A new random 12-byte IV is used on every call, so encrypting the same text twice gives
        // different output.
        byte[] iv = generateRandomBytes(GCM_IV_LENGTH);
        Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
        GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(GCM_TAG_LENGTH * 8, iv); // Tag length in bits

        cipher.init(Cipher.ENCRYPT_MODE, secretKey, gcmParameterSpec);
        byte[] cipherText = cipher.doFinal(plainTextBytes);

        // Prepend IV to ciphertext
        byte[] encryptedData = new byte[iv.length + cipherText.length];
        // The output is IV, then ciphertext, then the 16-byte tag. A 10-byte plaintext gives 12 +
        // 10 + 16 = 38 bytes, which is 52 Base64 characters.
        System.arraycopy(iv, 0, encryptedData, 0, iv.length);
        System.arraycopy(cipherText, 0, encryptedData, iv.length, cipherText.length);

        return Base64.getEncoder().encodeToString(encryptedData);
    }

    public String decrypt(String encryptedText, SecretKey secretKey) throws Exception {
        byte[] decodedData = Base64.getDecoder().decode(encryptedText);

        // 28 bytes is exactly the size of an encrypted empty string, so anything shorter cannot be
        // valid.
        if (decodedData.length < GCM_IV_LENGTH + GCM_TAG_LENGTH) { // 12 + 16 = 28 bytes minimum for IV + Tag
            throw new IllegalArgumentException("Encrypted data is too short to contain IV and GCM tag.");
        }

        byte[] iv = Arrays.copyOfRange(decodedData, 0, GCM_IV_LENGTH);
        byte[] cipherText = Arrays.copyOfRange(decodedData, GCM_IV_LENGTH, decodedData.length);

        Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
        GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(GCM_TAG_LENGTH * 8, iv);

        cipher.init(Cipher.DECRYPT_MODE, secretKey, gcmParameterSpec);
        // If the key is wrong or the data was altered, the GCM tag check fails here and throws
        // AEADBadTagException.
        byte[] plainTextBytes = cipher.doFinal(cipherText);

        return new String(plainTextBytes, StandardCharsets.UTF_8);
    }

    public String hashSha256(String data) {
        // Each thread reuses its own digest, and reset() clears any input left over from an
        // earlier call. The result is always 44 Base64 characters.
        MessageDigest digest = SHA256.get();
        digest.reset();
        byte[] hash = digest.digest(data.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(hash);
    }

    public byte[] generateRandomBytes(int length) {
        byte[] bytes = new byte[length];
        SECURE_RANDOM.nextBytes(bytes);
        return bytes;
    }

    public SecretKey getServerMasterKey() {
        return serverMasterKey;
    }

    /**
     * One shared SecureRandom instance serves every instance of the class and every thread.
     */
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    private static final ThreadLocal<MessageDigest> SHA256 = ThreadLocal.withInitial(() -> {
        try { return MessageDigest.getInstance("SHA-256"); }
        catch (NoSuchAlgorithmException e) { throw new RuntimeException(e); }
    });

}
