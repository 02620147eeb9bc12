/*
 * Holds no state: each call decodes the key again and builds a new Signature, so calls may come in
 * any order. Failures split two ways. Input that is missing or does not decode is logged under the
 * tag Security and answered with false. A missing algorithm is thrown to the caller.
 */
package com.welnonor.plugins.subscriptions

import android.text.TextUtils
import android.util.Base64
import android.util.Log
import com.welnonor.BuildConfig
import java.security.GeneralSecurityException
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.Signature
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec

/**
 * Checks a Play purchase's signature against the app's licence key (a base64 X.509 RSA public key).
 */
object Security {
    private const val TAG = "Security"
    private const val KEY_FACTORY_ALGORITHM = "RSA"
    private const val SIGNATURE_ALGORITHM = "SHA1withRSA"

    /**
     * True only when the base64 signature of signedData verifies with BuildConfig.SUBSCRIPTION_LICENSE_KEY; false
     * for empty input and for a key or signature that does not decode.
     */
    @JvmStatic
    @Throws(NoSuchAlgorithmException::class, InvalidKeySpecException::class)
    fun verifyPurchase(signedData: String, signature: String): Boolean {
        val base64PublicKey = BuildConfig.SUBSCRIPTION_LICENSE_KEY
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature) || TextUtils.isEmpty(base64PublicKey)) {
            Log.w(TAG, "Purchase verification failed: missing data.")
            return false
        }
        return try {
            val keySpec = X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT))
            val verifier = Signature.getInstance(SIGNATURE_ALGORITHM)
            verifier.initVerify(KeyFactory.getInstance(KEY_FACTORY_ALGORITHM).generatePublic(keySpec))
            // The signature covers exactly these bytes (Kotlin encodes the string as UTF-8), so
            // signedData must be the JSON exactly as the store sent it; re-serialised JSON would
            // not verify.
            verifier.update(signedData.toByteArray())
            verifier.verify(Base64.decode(signature, Base64.DEFAULT))
        } catch (e: IllegalArgumentException) {
            // Base64.decode throws IllegalArgumentException for text that is not base64, whether
            // that text is the key or the signature.
            Log.w(TAG, "Licence key or signature is not base64.")
            false
        } catch (e: GeneralSecurityException) {
            // NoSuchAlgorithmException is itself a GeneralSecurityException, so without this line
            // it would be swallowed as false. Other security failures, such as a key spec that
            // does not parse or a malformed signature, give false.
            if (e is NoSuchAlgorithmException) throw e
            Log.w(TAG, "Licence key or signature does not decode: $e")
            false
        }
    }
}
