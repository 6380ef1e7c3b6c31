/*
 * Keeps one P-256 signing key pair in the Android Keystore, creating it on first use, and exposes
 * its public key as PEM and signatures over strings.
 */
package com.talvolor.group

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64

import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.Signature
import java.security.spec.ECGenParameterSpec

object NativeDeviceKey {
    private const val ALIAS = "kanaka_attendance_ec_v1"
    /**
     * Synchronized so two first callers cannot both generate the key pair; later calls only reload
     * the keystore.
     */
    @Synchronized private fun store(): KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.also {
        if (!it.containsAlias(ALIAS)) KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore").apply {
            initialize(KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY)
                .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1")).setDigests(KeyProperties.DIGEST_SHA256).build())
        }.generateKeyPair()
    }
    fun publicPem(): String {
        val spki = store().getCertificate(ALIAS).publicKey.encoded
        // PEM body lines are limited to 64 Base64 characters.
        val body = Base64.encodeToString(spki, Base64.NO_WRAP).chunked(64).joinToString("\n")
        return "-----BEGIN PUBLIC KEY-----\n$body\n-----END PUBLIC KEY-----\n"
    }
    fun sign(payload: String): String {
        val key = (store().getEntry(ALIAS, null) as KeyStore.PrivateKeyEntry).privateKey
        // Signs the UTF-8 bytes of the payload and returns the DER-encoded ECDSA signature as
        // unwrapped Base64.
        return Signature.getInstance("SHA256withECDSA").run { initSign(key); update(payload.toByteArray()); Base64.encodeToString(sign(), Base64.NO_WRAP) }
    }
}
