package com.welnonor.plugins.subscriptions

import android.text.TextUtils
import android.util.Base64
import android.util.Log
import com.welnonor.BuildConfig
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.Signature
import java.security.SignatureException
import java.security.InvalidKeyException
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
     * True only when the base64 signature of signedData verifies with BuildConfig.SUBSCRIPTION_LICENSE_KEY.
     */
    @JvmStatic
    @Throws(NoSuchAlgorithmException::class, InvalidKeySpecException::class)
    fun verifyPurchase(signedData: String, signature: String): Boolean {
        val base64PublicKey = BuildConfig.SUBSCRIPTION_LICENSE_KEY
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature) || TextUtils.isEmpty(base64PublicKey)) {
            Log.w(TAG, "Purchase verification failed: missing data.")
            return false
        }
        val key = generatePublicKey(base64PublicKey) ?: return false
        return verify(key, signedData, signature)
    }

    private fun generatePublicKey(encodedPublicKey: String): PublicKey? {
        return try {
            val decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT)
            KeyFactory.getInstance(KEY_FACTORY_ALGORITHM).generatePublic(X509EncodedKeySpec(decodedKey))
        } catch (e: IllegalArgumentException) {
            Log.w(TAG, "Licence key does not decode.")
            null
        } catch (e: InvalidKeySpecException) {
            Log.w(TAG, "Licence key is not a valid key.")
            null
        }
    }

    private fun verify(publicKey: PublicKey, signedData: String, signature: String): Boolean {
        return try {
            val signatureBytes = Base64.decode(signature, Base64.DEFAULT)
            val verifier = Signature.getInstance(SIGNATURE_ALGORITHM)
            verifier.initVerify(publicKey)
            verifier.update(signedData.toByteArray())
            verifier.verify(signatureBytes).also { if (!it) Log.w(TAG, "Signature verification failed.") }
        } catch (e: IllegalArgumentException) {
            Log.w(TAG, "Signature does not decode.")
            false
        } catch (e: InvalidKeyException) {
            Log.w(TAG, "Invalid key specification.")
            false
        } catch (e: SignatureException) {
            Log.w(TAG, "Signature exception.")
            false
        }
    }
}
