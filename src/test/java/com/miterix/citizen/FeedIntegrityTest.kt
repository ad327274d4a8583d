/*
 * Makes a fresh ML-DSA-65 plus Ed25519 key pair, signs a text frame describing the feed body with
 * both halves, and wraps that signature in a base64 JSON envelope as the X-PQC-Integrity header.
 * FeedIntegrity.check then judges the served body against the header and a pinned key list. Each
 * test changes one input (the header fields, the key list, the served bytes or the clock) and
 * asserts the resulting Verdict.
 */
package com.miterix.citizen

import com.miterix.citizen.security.FeedCoverage
import com.miterix.citizen.security.FeedIntegrity
import com.miterix.citizen.security.FeedIntegrity.Verdict
import com.miterix.citizen.security.PinnedKeys
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import org.bouncycastle.crypto.generators.MLDSAKeyPairGenerator
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.MLDSAKeyGenerationParameters
import org.bouncycastle.crypto.params.MLDSAParameters
import org.bouncycastle.crypto.params.MLDSAPublicKeyParameters
import org.bouncycastle.crypto.params.ParametersWithContext
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.bouncycastle.crypto.signers.MLDSASigner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Signs feeds with a composite key pair made here, the way the detector does, and checks them against it. */
class FeedIntegrityTest {
    private val alg = "id-MLDSA65-Ed25519-SHA512"
    private val label = "COMPSIG-MLDSA65-Ed25519-SHA512".toByteArray()
    private val kid = "0123456789abcdef0123456789abcdef"
    private val ml = MLDSAKeyPairGenerator().run {
        init(MLDSAKeyGenerationParameters(SecureRandom(), MLDSAParameters.ml_dsa_65))
        generateKeyPair()
    }
    private val ed = Ed25519PrivateKeyParameters(SecureRandom())
    private val b64 = Base64.getEncoder()
    /**
     * The pinned public key is the raw ML-DSA public key followed directly by the Ed25519 public
     * key, encoded as one base64 string.
     */
    private val pub = b64.encodeToString((ml.public as MLDSAPublicKeyParameters).encoded + ed.generatePublicKey().encoded)
    /**
     * A single active key under the test kid; tests pass other lists to reach the untrusted and
     * revoked verdicts.
     */
    private val keys = listOf(PinnedKeys.FeedKey(kid, alg, pub, "active"))
    /**
     * Row "8" lacks lon, so only row "7" is expected among the verified fires.
     */
    private val body = """{"rows":[{"id":"7","lat":38.1,"lon":13.3},{"id":"8","lat":38.2}]}""".toByteArray()
    private val signedAt = "2026-08-01T12:00:00Z"
    /**
     * The clock is 60 000 ms after signing, which gives the 60 s age asserted for a valid feed.
     */
    private val now = Instant.parse(signedAt).toEpochMilli() + 60_000

    private fun sign(bytes: ByteArray, privateParams: org.bouncycastle.crypto.CipherParameters, ctx: String): ByteArray {
        // Both algorithms sign the same message: a fixed prefix, the label, a one-byte context
        // length, the context text, then the SHA-512 of the input.
        val mp = "CompositeAlgorithmSignatures2025".toByteArray() + label + byteArrayOf(ctx.length.toByte()) +
            ctx.toByteArray() + MessageDigest.getInstance("SHA-512").digest(bytes)
        // ML-DSA receives the label as its context string, while Ed25519 signs the message with no
        // context.
        val mlSig = MLDSASigner().run { init(true, ParametersWithContext(privateParams, label)); update(mp, 0, mp.size); generateSignature() }
        val edSig = Ed25519Signer().run { init(true, ed); update(mp, 0, mp.size); generateSignature() }
        // The composite signature is the ML-DSA signature followed by the Ed25519 one, so byte 100
        // falls inside the much longer ML-DSA part.
        return mlSig + edSig
    }

    /** The X-PQC-Integrity header for [signed]; [fields] replaces or adds raw JSON fields of the envelope. */
    private fun header(
        signed: ByteArray = body,
        ctx: String = "phoenix.detections",
        fields: Map<String, String> = emptyMap(),
        tamper: (ByteArray) -> ByteArray = { it },
    ): String {
        val sha = MessageDigest.getInstance("SHA-512").digest(signed).joinToString("") { "%02x".format(it) }
        // The signed frame is newline-terminated key=value lines in a fixed order, so the body is
        // bound only through payload_sha512 and payload_len.
        val frame = listOf(
            "PDL-PQC-SIG/2", "alg=$alg", "kid=$kid", "ctx=$ctx", "signed_at=$signedAt", "signer=detector-1",
            "payload_sha512=$sha", "payload_len=${signed.size}", "meta.region=sicily",
        ).joinToString("\n", postfix = "\n").toByteArray()
        // Values are raw JSON text, so strings carry their own quotes; adding fields with plus
        // replaces a key in place or appends it at the end.
        val env = linkedMapOf(
            "pdl_pqc_sig" to "2", "alg" to "\"$alg\"", "kid" to "\"$kid\"", "ctx" to "\"$ctx\"",
            "signed_at" to "\"$signedAt\"", "signer" to "\"detector-1\"", "payload_sha512" to "\"$sha\"",
            "payload_len" to "${signed.size}", "meta" to """{"region":"sicily"}""",
            "sig" to "\"${b64.encodeToString(tamper(sign(frame, ml.private, ctx)))}\"",
        ) + fields
        // The JSON is joined by hand without escaping, so every value must already be valid JSON.
        return b64.encodeToString(env.entries.joinToString(",", "{", "}") { "\"${it.key}\":${it.value}" }.toByteArray())
    }

    /**
     * The defaults are the generated key, the signed body and the clock one minute after signing.
     */
    private fun check(header: String?, keys: List<PinnedKeys.FeedKey> = this.keys, served: ByteArray = body, nowMs: Long = now) =
        FeedIntegrity.check(served, header, keys = keys, nowMs = nowMs)

    @Test fun validFeedYieldsItsFires() {
        val r = check(header())
        assertEquals(Verdict.VALID, r.verdict)
        assertEquals(60L, r.ageSeconds)
        assertEquals(mapOf("7" to FeedCoverage.Pos(38.1, 13.3)), r.verifiedFires)
    }

    @Test fun unsignedFeeds() {
        // A missing header and both "UNSIGNED" and "NONE" give UNSIGNED, not MALFORMED.
        for (h in listOf(null, "UNSIGNED", "NONE")) assertEquals(Verdict.UNSIGNED, check(h).verdict)
    }

    @Test fun malformedEnvelopes() {
        // The cases are undecodable base64, an unknown field, payload_len as a string instead of a
        // number, and a correctly signed context with capitals and a space. All four must be
        // MALFORMED.
        val cases = listOf(
            "%%% not base64",
            header(fields = mapOf("extra" to "1")),
            header(fields = mapOf("payload_len" to "\"${body.size}\"")),
            header(ctx = "Phoenix Detections"),
        )
        for (h in cases) assertEquals(Verdict.MALFORMED, check(h).verdict)
    }

    @Test fun keyContextSignatureAndRevocation() {
        // The app's pinned feed keys are expected not to contain this freshly generated key.
        assertEquals(Verdict.UNTRUSTED_KEY, check(header(), keys = PinnedKeys.PHOENIX_FEED_KEYS).verdict)
        assertEquals(Verdict.WRONG_CONTEXT, check(header(ctx = "other.feed")).verdict)
        // Changing one byte of the served body after signing breaks its match with payload_sha512.
        assertEquals(Verdict.INVALID, check(header(), served = body.copyOf().also { it[3] = 'X'.code.toByte() }).verdict)
        assertEquals(Verdict.INVALID, check(header(tamper = { it.copyOf().also { s -> s[100] = (s[100] + 1).toByte() } })).verdict)
        // The same key marked revoked gives REVOKED and no fires, even though the signature itself
        // verifies.
        val revoked = check(header(), keys = listOf(keys[0].copy(status = "revoked")))
        assertEquals(Verdict.REVOKED, revoked.verdict)
        assertNull(revoked.verifiedFires)
    }

    @Test fun staleSignatures() {
        val signed = Instant.parse(signedAt).toEpochMilli()
        // A signature 1801 s old is stale, and so is one dated 301 s in the future, while 200 s
        // ahead is still accepted as clock skew.
        assertEquals(Verdict.STALE, check(header(), nowMs = signed + 1_801_000).verdict)
        assertEquals(Verdict.STALE, check(header(), nowMs = signed - 301_000).verdict)
        assertEquals(Verdict.VALID, check(header(), nowMs = signed - 200_000).verdict)
    }
}
