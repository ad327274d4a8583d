package com.miterix.citizen.security

import java.security.MessageDigest
import java.time.Instant
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.params.MLDSAParameters
import org.bouncycastle.crypto.params.MLDSAPublicKeyParameters
import org.bouncycastle.crypto.params.ParametersWithContext
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.bouncycastle.crypto.signers.MLDSASigner

/**
 * The app half of the feed's end-to-end authenticity (PDL-PQC-SIG/2).
 *
 * The detection feed is verified HERE, on the phone, against the compiled-in
 * [PinnedKeys] before it is used. The server never tells the app which key to trust.
 *
 * Composite id-MLDSA65-Ed25519-SHA512: the ML-DSA component is domain-separated by the
 * composite label, and the feed's ctx is bound into the signed message.
 *
 * Fail CLOSED: a genuine signature by a pinned key marked revoked is rejected, and a key
 * the compiled-in copy does not know is never "verified".
 */
object FeedIntegrity {

    enum class Verdict {
        NOT_CHECKED,  // before the first verification
        VALID,        // signature verified against a pinned key
        UNSIGNED,     // server marks the feed UNSIGNED, or no signed feed exists
        INVALID,      // bytes do not match, or a signature component failed
        UNTRUSTED_KEY,// signed by a key this app does not pin
        WRONG_CONTEXT,// ctx mismatch
        MALFORMED,    // envelope does not parse or violates the field schema
        REVOKED,      // the pinned key that signed is marked revoked (fail closed)
        STALE,        // a genuine signature, but outside its signed_at window
        BLIND         // a verifier threw (no ML-DSA / no Ed25519)
    }

    data class Result(
        val verdict: Verdict,
        val detail: String,
        val kid: String? = null,
        val signedAt: String? = null,
        val ageSeconds: Long? = null,
        /** The signed fires, parsed from the verified body and ONLY on VALID.
         *  null on every other verdict, or if the body does not parse. */
        val verifiedFires: Map<String, FeedCoverage.Pos>? = null
    )

    /** The unauthenticated cache of the last check. NOT a security boundary. */
    private val _last = MutableStateFlow(Result(Verdict.NOT_CHECKED, "not checked yet"))
    val last: StateFlow<Result> = _last

    /** Maximum accepted age of a signature (30 min). */
    const val MAX_AGE_S = 1800L

    /** Small allowance for detector/device clock skew (signed_at in the future). */
    const val MAX_FUTURE_S = 300L

    const val SIGNED_PATH = "api/detections/signed"
    const val HEADER = "X-PQC-Integrity"
    /** The only ctx the app accepts by default. */
    const val EXPECT_CTX = "phoenix.detections"

    /** Composite-signature label and prefix, prepended to the signed message. */
    private val LABEL = "COMPSIG-MLDSA65-Ed25519-SHA512".toByteArray(Charsets.US_ASCII)
    private val PREFIX =
        "CompositeAlgorithmSignatures2025".toByteArray(Charsets.US_ASCII)

    private const val MPK = 1952
    private const val TPK = 32
    private const val MSIG = 3309
    private const val TSIG = 64
    private const val ALG = "id-MLDSA65-Ed25519-SHA512"

    /** The envelope's field schema is FIXED. Any other key is rejected. */
    private val FIELDS = setOf(
        "pdl_pqc_sig", "alg", "kid", "ctx", "signed_at", "signer",
        "payload_sha512", "payload_len", "meta", "sig"
    )

    /** Control characters (C0, DEL, C1) and the Unicode line/paragraph separators, which
     *  could splice a line into the verified frame. */
    private val CTRL = Regex("[\\x00-\\x1f\\x7f-\\x9f\\u2028\\u2029]")

    private val json = Json { ignoreUnknownKeys = false }

    /** Fetch the signed feed and verify it. The transport is NOT trusted. */
    suspend fun refresh(client: OkHttpClient, baseUrl: String): Result =
        withContext(Dispatchers.IO) {
            // Trailing slashes are removed so the joined URL has exactly one "/" before the path.
            val url = baseUrl.trim().trimEnd('/') + "/$SIGNED_PATH"
            // Any exception from the call or the body read becomes MALFORMED rather than escaping
            // refresh.
            val result = runCatching {
                client.newCall(Request.Builder().url(url).get().build()).execute().use { resp ->
                    val header = resp.header(HEADER)
                    if (!resp.isSuccessful) {
                        Result(Verdict.MALFORMED, "HTTP ${resp.code}")
                    } else {
                        check(resp.body.bytes(), header)
                    }
                }
            }.getOrElse { Result(Verdict.MALFORMED, (it.message ?: it::class.java.simpleName)) }
            // The cache is overwritten on every refresh, including failed ones.
            _last.value = result
            result
        }

    /**
     * Verify a fetched snapshot. Pure: no network, and no clock except [nowMs].
     */
    fun check(
        body: ByteArray,
        header: String?,
        keys: List<PinnedKeys.FeedKey> = PinnedKeys.PHOENIX_FEED_KEYS,
        expectCtx: String = EXPECT_CTX,
        nowMs: Long = System.currentTimeMillis()
    ): Result {
        // A missing or blank header is treated the same as an explicit UNSIGNED.
        if (header.isNullOrBlank() || header == "UNSIGNED") {
            return Result(Verdict.UNSIGNED, "server marked the feed UNSIGNED")
        }
        if (header == "NONE") {
            // No signed feed exists on the server yet.
            return Result(Verdict.UNSIGNED, "no signed feed published yet")
        }

        // ── Decode + parse the envelope header ────────────────────────────────
        // Every field must be present with the expected JSON type.
        val kid: String; val ctx: String; val signedAt: String; val sig: String
        val signer: String; val payloadSha512: String; val payloadLen: Long
        val msg: ByteArray
        try {
            val env = json.parseToJsonElement(
                String(Base64.getDecoder().decode(header), Charsets.UTF_8)
            ).jsonObject

            // Reject unknown fields.
            for (k in env.keys) { require(k in FIELDS) { "unknown field $k" } }

            // pdl_pqc_sig must be schema version 2.
            val pqc = env["pdl_pqc_sig"] as? JsonPrimitive
            require(pqc != null && pqc.intOrNull == 2) { "not a pdl_pqc_sig/2 envelope" }

            // A string-typed field, or refuse.
            fun str(k: String): String {
                val p = env[k] as? JsonPrimitive
                // error() throws, and the catch below turns that into MALFORMED.
                return if (p != null && p.isString) p.content else error("missing $k")
            }

            // The algorithm is pinned.
            require(str("alg") == ALG) { "alg" }

            kid = str("kid"); ctx = str("ctx"); signedAt = str("signed_at")
            payloadSha512 = str("payload_sha512"); sig = str("sig"); signer = str("signer")

            // payload_len must be a JSON number, not a quoted string.
            val lenPrim = env["payload_len"] as? JsonPrimitive
            // A quoted number or a non-integer such as 1.5 yields null and is rejected.
            payloadLen = (if (lenPrim != null && !lenPrim.isString) lenPrim.longOrNull else null)
                ?: error("payload_len")
            require(Regex("^[0-9a-f]{32}$").matches(kid) &&
                Regex("^[0-9a-f]{128}$").matches(payloadSha512)) { "kid/sha512 format" }
            require(payloadLen >= 0) { "payload_len" }
            // This limits ctx to 1..64 lowercase ASCII characters, which the one-byte length
            // prefix below depends on.
            require(Regex("^[a-z0-9][a-z0-9._-]{0,63}$").matches(ctx)) { "ctx" }
            require(!CTRL.containsMatchIn(signer)) { "signer" }

            // The server's own stamp, in strict UTC form.
            require(Regex("^[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}Z$")
                .matches(signedAt)) { "signed_at" }

            // Meta entries go into the frame sorted by key.
            val metaObj = env["meta"] as? JsonObject ?: error("meta")
            // Sorting makes the frame independent of the JSON key order the server used.
            val metaLines = metaObj.keys.sorted().map { k ->
                // Only string values, under a constrained key, without control characters.
                val v = (metaObj[k] as? JsonPrimitive)?.takeIf { it.isString }?.content
                    ?: error("meta entry")
                // Keys limited to [a-z0-9_] cannot contain "=" or a newline, and values have no
                // line breaks. Each entry therefore stays exactly one frame line.
                require(Regex("^[a-z0-9_]{1,32}$").matches(k) && !CTRL.containsMatchIn(v)) {
                    "meta entry"
                }
                "meta.$k=$v"
            }

            // The canonical frame the signature covers: fixed header lines, then the meta
            // lines, each terminated by a newline.
            msg = ((listOf(
                "PDL-PQC-SIG/2", "alg=$ALG", "kid=$kid", "ctx=$ctx",
                "signed_at=$signedAt", "signer=$signer",
                "payload_sha512=$payloadSha512", "payload_len=$payloadLen"
            ) + metaLines).joinToString("\n") + "\n").toByteArray(Charsets.UTF_8)
        } catch (e: Exception) {
            // The detail is capped at 200 characters.
            return Result(Verdict.MALFORMED, e.message?.take(200) ?: e::class.java.simpleName)
        }

        // ── Pinned key ────────────────────────────────────────────────────────
        val key = keys.firstOrNull { it.kid == kid && it.alg == ALG }
            ?: return Result(Verdict.UNTRUSTED_KEY, "signed by a key the app does not pin", kid, signedAt)
        // The kid lookup runs first, so an unknown key reports UNTRUSTED_KEY even when ctx is also
        // wrong.
        if (ctx != expectCtx) {
            return Result(Verdict.WRONG_CONTEXT, "ctx $ctx", kid, signedAt)
        }

        val pub: ByteArray; val sigB: ByteArray
        try {
            // A pinned key that fails to decode also reports MALFORMED.
            pub = Base64.getDecoder().decode(key.pubB64)
            sigB = Base64.getDecoder().decode(sig)
            // The lengths must be exactly 1952 + 32 = 1984 for the key and 3309 + 64 = 3373 for
            // the signature. The copyOfRange slices below rely on these sizes.
            require(pub.size == MPK + TPK && sigB.size == MSIG + TSIG) { "key/signature length" }
        } catch (e: Exception) {
            return Result(Verdict.MALFORMED, e.message ?: "base64", kid, signedAt)
        }

        // ── The bytes are the signed bytes ────────────────────────────────────
        val payloadHash = MessageDigest.getInstance("SHA-512").digest(body)
        // Masking with 0xff keeps negative bytes as two hex digits, giving 128 characters for the
        // 64-byte digest.
        val hashHex = payloadHash.joinToString("") { b -> "%02x".format(b.toInt() and 0xff) }
        // The length and the lowercase hex digest must both match. The kid/sha512 regex only
        // accepts lowercase, and the formatting above produces lowercase.
        if (body.size.toLong() != payloadLen || hashHex != payloadSha512) {
            return Result(Verdict.INVALID, "the bytes served do not match the signature", kid, signedAt)
        }

        // ── The reconstruction the signature is bound to ──────────────────────
        val m = MessageDigest.getInstance("SHA-512").digest(msg)
        val ctxBytes = ctx.toByteArray(Charsets.UTF_8)
        // The bound message is PREFIX, LABEL, one length byte, ctx, then SHA-512 of the frame. The
        // ctx regex caps ctx at 64 ASCII characters, so its length always fits in one byte;
        // "phoenix.detections" is 18 bytes, written as 0x12.
        val mp = PREFIX + LABEL + byteArrayOf(ctxBytes.size.toByte()) + ctxBytes + m

        // ── Both components, independently ────────────────────────────────────
        val mlOk: Boolean = try {
            MLDSASigner().run {
                // false selects verification, and LABEL is the ML-DSA context string.
                init(
                    false, ParametersWithContext(
                        MLDSAPublicKeyParameters(MLDSAParameters.ml_dsa_65, pub.copyOfRange(0, MPK)),
                        LABEL
                    )
                )
                update(mp, 0, mp.size)
                // The first MSIG bytes of the signature are the ML-DSA-65 component.
                verifySignature(sigB.copyOfRange(0, MSIG))
            }
        } catch (e: Exception) {
            return Result(Verdict.BLIND, "ML-DSA-65 verify threw: ${e::class.java.simpleName}", kid, signedAt)
        }
        val eOk: Boolean = try {
            Ed25519Signer().run {
                // This reads the 32 Ed25519 key bytes starting at offset MPK, so the public key is
                // the ML-DSA part followed by the Ed25519 part.
                init(false, Ed25519PublicKeyParameters(pub, MPK))
                update(mp, 0, mp.size)
                verifySignature(sigB.copyOfRange(MSIG, MSIG + TSIG))
            }
        } catch (e: Exception) {
            return Result(Verdict.BLIND, "Ed25519 verify threw: ${e::class.java.simpleName}", kid, signedAt)
        }
        // Both components are evaluated before this test, and the composite passes only if both
        // verify.
        if (!mlOk || !eOk) {
            return Result(Verdict.INVALID, "composite check failed (ml-dsa $mlOk, ed25519 $eOk)", kid, signedAt)
        }

        // ── The signer's own declared state ───────────────────────────────────
        // Fail closed on a revoked key.
        if (key.status == "revoked") {
            // This check comes after signature verification, so REVOKED always means the signature
            // is genuine, never that it was forged.
            return Result(Verdict.REVOKED, "genuine signature by a revoked key", kid, signedAt)
        }

        // ── Freshness ─────────────────────────────────────────────────────────
        // Without this, an old genuine snapshot would verify forever.
        val signedSec = Instant.parse(signedAt).epochSecond
        // Integer division truncates the milliseconds. The age is negative when signed_at is ahead
        // of the device clock.
        val age = nowMs / 1000 - signedSec
        if (age > MAX_AGE_S) {
            return Result(Verdict.STALE,
                "genuine but signed ${FeedCoverage.formatAge(age)} ago (limit 30 min)",
                kid, signedAt, age)
        }
        // A signature 200 s in the future (age -200) passes. One 400 s ahead (age -400) is STALE.
        if (-age > MAX_FUTURE_S) {
            // -age is the future offset.
            return Result(Verdict.STALE,
                "genuine but dated ${FeedCoverage.formatAge(-age)} in the future (device clock?)",
                kid, signedAt, age)
        }
        // Parsed once, here, against the SIGNED bytes, and retained — see Result.verifiedFires.
        val fires = try { FeedCoverage.parseRows(body) } catch (e: Exception) { null }
        // A body that verifies but does not parse still returns VALID, with verifiedFires set to
        // null.
        return Result(Verdict.VALID, "ML-DSA-65 + Ed25519", kid, signedAt, age, fires)
    }
}
