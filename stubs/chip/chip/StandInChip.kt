/* Stand-in for an identity document's chip (a device), for tests and the example only. It holds
 * files made with JMRTD's LDS classes from the document it is given and answers APDUs as JMRTD
 * sends them: SELECT, READ BINARY, BAC, PACE (ECDH generic mapping, AES-128), secure messaging
 * (3DES after BAC, AES after PACE and Chip Authentication), Active and Chip Authentication. A chip made
 * with secureReselect = false refuses the applet's SELECT under secure messaging with 6A81. */
package chip

import android.graphics.Bitmap
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.nio.ByteBuffer
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.util.Date
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec
import net.sf.scuba.smartcards.CommandAPDU
import net.sf.scuba.tlv.TLVInputStream
import net.sf.scuba.tlv.TLVUtil
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.jmrtd.BACKey
import org.jmrtd.PACEKeySpec
import org.jmrtd.PassportService.*
import org.jmrtd.Util
import org.jmrtd.lds.CardAccessFile
import org.jmrtd.lds.ChipAuthenticationInfo
import org.jmrtd.lds.ChipAuthenticationPublicKeyInfo
import org.jmrtd.lds.LDSFileUtil
import org.jmrtd.lds.PACEInfo
import org.jmrtd.lds.SODFile
import org.jmrtd.lds.SecurityInfo
import org.jmrtd.lds.icao.COMFile
import org.jmrtd.lds.icao.DG14File
import org.jmrtd.lds.icao.DG15File
import org.jmrtd.lds.icao.DG1File
import org.jmrtd.lds.icao.DG2File
import org.jmrtd.lds.icao.MRZInfo
import org.jmrtd.lds.iso19794.FaceImageInfo
import org.jmrtd.lds.iso19794.FaceInfo
import org.jmrtd.protocol.BACProtocol
import org.jmrtd.protocol.EACCAProtocol
import org.jmrtd.protocol.PACEGMWithECDHAgreement
import org.jmrtd.protocol.PACEProtocol

class StandInChip(mrz: MRZInfo, face: Bitmap, val pace: Boolean = true, val activeAuthentication: Boolean = true,
                  val secureReselect: Boolean = true) {
    /**
     * Plain ASCII text, unlike a real chip, which sends historical bytes laid out as ISO/IEC
     * 7816-4 specifies.
     */
    val historicalBytes: ByteArray = "StandInChip".toByteArray()
    /**
     * The CA and AA keys are generated anew for each object, with RSA at 1024 bits. Two chips
     * built from one MRZ therefore carry different DG14, DG15 and EF.SOD, unlike one real document
     * read twice.
     */
    private val caKeyPair: KeyPair = keyPair("EC", ECGenParameterSpec("secp256r1"))
    private val aaKeyPair = keyPair("RSA", null)
    private val bacKey = BACKey(mrz.documentNumber, mrz.dateOfBirth, mrz.dateOfExpiry)
    private val paceParams = PACEInfo.toParameterSpec(PARAM_ID) as ECParameterSpec
    private val random = SecureRandom()

    /** The chip's files by FID, encoded as JMRTD writes them. */
    val files = HashMap<Short, ByteArray>()

    private var selected: ByteArray? = null
    private var sm: SecureMessaging? = null
    private var nextSm: SecureMessaging? = null
    private var rndIcc: ByteArray? = null
    private var paceStep = 0
    private var nonce = ByteArray(0)
    private var mapped: AlgorithmParameterSpec? = null
    private var paceEphemeral: KeyPair? = null
    private var pcdEphemeral: PublicKey? = null
    private var paceMacKey: SecretKey? = null
    private var paceEncKey: SecretKey? = null
    private var caSelected = false

    init {
        val jpeg = ByteArrayOutputStream().also { face.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        val image = FaceImageInfo(null, null, 0, 0, 0, IntArray(3), IntArray(3), FaceImageInfo.FACE_IMAGE_TYPE_FULL_FRONTAL,
            FaceImageInfo.IMAGE_COLOR_SPACE_RGB24, 0, 0, 0, emptyArray(), face.width, face.height,
            ByteArrayInputStream(jpeg), jpeg.size, FaceImageInfo.IMAGE_DATA_TYPE_JPEG)
        val groups = sortedMapOf(
            1 to DG1File(mrz).encoded,
            2 to DG2File(listOf(FaceInfo(listOf(image)))).encoded,
            14 to DG14File(listOf<SecurityInfo>(ChipAuthenticationPublicKeyInfo(caKeyPair.public), ChipAuthenticationInfo(CA_OID, 1))).encoded)
        if (activeAuthentication) groups[15] = DG15File(aaKeyPair.public).encoded
        groups.forEach { (number, bytes) -> files[LDSFileUtil.lookupFIDByDataGroupNumber(number)] = bytes }
        files[EF_COM] = COMFile("1.7", "4.0.0", groups.keys.map { LDSFileUtil.lookupTagByDataGroupNumber(it) }.toIntArray()).encoded
        // The SOD is signed under a freshly generated, self-signed certificate valid for one day
        // from construction. A real chip carries a document signer certificate issued by a country
        // signing CA, so a chain check of this one against real trust anchors fails.
        val signer = keyPair("EC", ECGenParameterSpec("secp256r1"))
        val name = X500Name("CN=Stand-in document signer")
        val certificate = JcaX509CertificateConverter().getCertificate(JcaX509v3CertificateBuilder(name, BigInteger.ONE, Date(),
            Date(System.currentTimeMillis() + 86_400_000), name, signer.public).build(JcaContentSignerBuilder("SHA256withECDSA").setProvider(BC).build(signer.private)))
        files[EF_SOD] = SODFile("SHA-256", "SHA256withECDSA", groups.mapValues { MessageDigest.getInstance("SHA-256").digest(it.value) },
            signer.private, certificate).encoded
        if (pace) files[EF_CARD_ACCESS] = CardAccessFile(listOf<SecurityInfo>(PACEInfo(PACE_OID, 2, PARAM_ID))).encoded
    }

    /** Answers one command APDU. */
    fun process(apdu: ByteArray): ByteArray {
        val command = CommandAPDU(apdu)
        val secure = command.cla and 0x0C == 0x0C
        val session = if (secure) sm else null
        if (!secure) sm = null
        val plain = if (secure) session?.unwrap(command) else command
        val (data, sw) = if (plain == null) ByteArray(0) to 0x6988 else handle(plain, secure)
        val response = if (session != null && sw == 0x9000) session.wrap(data, sw) else data + byteArrayOf((sw shr 8).toByte(), sw.toByte())
        if (plain == null) sm = null
        nextSm?.let { sm = it; nextSm = null }
        return response
    }

    private fun handle(c: CommandAPDU, secure: Boolean): Pair<ByteArray, Int> {
        val none = ByteArray(0)
        return when (c.ins) {
            0xA4 -> if (c.p1 == 4) {
                if (secure && !secureReselect) none to 0x6A81 else if (c.data.contentEquals(APPLET_AID)) none to 0x9000 else none to 0x6A82
            } else {
                val fid = ByteBuffer.wrap(c.data).short
                val file = files[fid] ?: return none to 0x6A82
                if (!secure && fid != EF_CARD_ACCESS) return none to 0x6982
                selected = file
                none to 0x9000
            }
            0xB0 -> {
                val file = selected ?: return none to 0x6986
                val offset = (c.p1 shl 8) or c.p2
                // The offset is built from all of P1 and P2. ISO/IEC 7816-4 instead reads P1 with
                // bit 8 set as a short file identifier, which this stub takes as part of the
                // offset.
                if (offset > file.size) none to 0x6B00 else file.copyOfRange(offset, minOf(file.size, offset + c.ne)) to 0x9000
            }
            0x84 -> ByteArray(8).also { random.nextBytes(it); rndIcc = it } to 0x9000
            0x82 -> externalAuthenticate(c.data)
            0x22 -> manageSecurityEnvironment(c)
            0x86 -> {
                val fields = parse(TLVUtil.unwrapDO(0x7C, c.data))
                if (paceStep > 0) return pace(fields)
                if (!caSelected) return none to 0x6985
                caSelected = false
                chipAuthentication(fields[0x80]) to 0x9000
            }
            0x88 -> if (!activeAuthentication) none to 0x6D00 else
                Signature.getInstance("SHA1withRSA/ISO9796-2", BC).apply { initSign(aaKeyPair.private); update(c.data) }.sign() to 0x9000
            else -> none to 0x6D00
        }
    }

    /** BAC's mutual authentication; 6985 when the terminal's keys are not the MRZ's. */
    private fun externalAuthenticate(data: ByteArray): Pair<ByteArray, Int> {
        val challenge = rndIcc ?: return ByteArray(0) to 0x6985
        rndIcc = null
        val kEnc = Util.deriveKey(bacKey.key, Util.ENC_MODE)
        val kMac = Util.deriveKey(bacKey.key, Util.MAC_MODE)
        val cryptogram = data.copyOf(32)
        if (data.size != 40 || !bacMac(kMac, cryptogram).contentEquals(data.copyOfRange(32, 40))) return ByteArray(0) to 0x6985
        val s = des(Cipher.DECRYPT_MODE, kEnc, cryptogram)
        if (!s.copyOfRange(8, 16).contentEquals(challenge)) return ByteArray(0) to 0x6985
        val kIcc = ByteArray(16).also { random.nextBytes(it) }
        val seed = ByteArray(16) { (s[16 + it].toInt() xor kIcc[it].toInt()).toByte() }
        nextSm = SecureMessaging(Util.deriveKey(seed, Util.ENC_MODE), Util.deriveKey(seed, Util.MAC_MODE),
            BACProtocol.computeSendSequenceCounter(challenge, s.copyOf(8)))
        val response = des(Cipher.ENCRYPT_MODE, kEnc, challenge + s.copyOf(8) + kIcc)
        return response + bacMac(kMac, response) to 0x9000
    }

    private fun manageSecurityEnvironment(c: CommandAPDU): Pair<ByteArray, Int> {
        val fields = parse(c.data)
        val oid = Util.toOIDBytes(if (c.p1 == 0xC1) PACE_OID else CA_OID)
        when ((c.p1 shl 8) or c.p2) {
            0xC1A4 -> if (pace && c.data.copyOf(oid.size).contentEquals(oid) && fields[0x83]?.get(0) == MRZ_PACE_KEY_REFERENCE) {
                paceStep = 1
                return ByteArray(0) to 0x9000
            }
            0x41A4 -> if (c.data.copyOf(oid.size).contentEquals(oid)) {
                caSelected = true
                return ByteArray(0) to 0x9000
            }
            0x41A6 -> if (fields[0x91] != null) {
                chipAuthentication(fields[0x91])
                return ByteArray(0) to 0x9000
            }
        }
        return ByteArray(0) to 0x6A80
    }

    /** The four General Authenticate steps of PACE with generic mapping over ECDH. */
    private fun pace(fields: Map<Int, ByteArray>): Pair<ByteArray, Int> {
        val step = paceStep
        paceStep = (step + 1) % 5
        val response = when (step) {
            1 -> {
                nonce = ByteArray(16).also { random.nextBytes(it) }
                val key = PACEProtocol.deriveStaticPACEKey(PACEKeySpec.createMRZKey(bacKey), PACE_OID)
                TLVUtil.wrapDO(0x80, Cipher.getInstance("AES/CBC/NoPadding", BC).apply { init(Cipher.ENCRYPT_MODE, key, IvParameterSpec(ByteArray(16))) }.doFinal(nonce))
            }
            2 -> {
                val mapping = keyPair("EC", paceParams)
                val shared = PACEGMWithECDHAgreement().apply { init(mapping.private) }.doPhase(PACEProtocol.decodePublicKeyFromSmartCard(fields[0x81], paceParams))
                mapped = PACEProtocol.mapNonceGMWithECDH(nonce, shared, paceParams)
                TLVUtil.wrapDO(0x82, PACEProtocol.encodePublicKeyForSmartCard(mapping.public))
            }
            3 -> {
                val ephemeral = keyPair("EC", mapped).also { paceEphemeral = it }
                val pcd = PACEProtocol.decodePublicKeyFromSmartCard(fields[0x83], mapped).also { pcdEphemeral = it }
                val secret = agree(ephemeral.private, PACEProtocol.updateParameterSpec(pcd, ephemeral.private))
                paceEncKey = Util.deriveKey(secret, "AES", 128, Util.ENC_MODE)
                paceMacKey = Util.deriveKey(secret, "AES", 128, Util.MAC_MODE)
                TLVUtil.wrapDO(0x84, PACEProtocol.encodePublicKeyForSmartCard(ephemeral.public))
            }
            4 -> {
                if (!PACEProtocol.generateAuthenticationToken(PACE_OID, paceMacKey, paceEphemeral!!.public).contentEquals(fields[0x85])) {
                    paceStep = 0
                    return ByteArray(0) to 0x6300
                }
                nextSm = SecureMessaging(paceEncKey!!, paceMacKey!!, 0)
                TLVUtil.wrapDO(0x86, PACEProtocol.generateAuthenticationToken(PACE_OID, paceMacKey, pcdEphemeral))
            }
            else -> return ByteArray(0) to 0x6985
        }
        return TLVUtil.wrapDO(0x7C, response) to 0x9000
    }

    /** Agrees a secret with the terminal's ephemeral key; the commands after this response use keys from it. */
    private fun chipAuthentication(terminalKey: ByteArray?): ByteArray {
        val key = PACEProtocol.decodePublicKeyFromSmartCard(terminalKey, (caKeyPair.public as ECPublicKey).params)
        val wrapper = EACCAProtocol.restartSecureMessaging(CA_OID, agree(caKeyPair.private, key), 256, true)
        nextSm = SecureMessaging(wrapper.encryptionKey, wrapper.macKey, 0)
        return TLVUtil.wrapDO(0x7C, ByteArray(0))
    }

    companion object {
        const val PACE_OID = SecurityInfo.ID_PACE_ECDH_GM_AES_CBC_CMAC_128
        const val CA_OID = SecurityInfo.ID_CA_ECDH_AES_CBC_CMAC_128
        private const val PARAM_ID = PACEInfo.PARAM_ID_ECP_NIST_P256_R1
        private val APPLET_AID = byteArrayOf(0xA0.toByte(), 0, 0, 2, 0x47, 0x10, 1)
        private val BC = Util.getBouncyCastleProvider()

        private fun keyPair(algorithm: String, params: AlgorithmParameterSpec?): KeyPair =
            KeyPairGenerator.getInstance(algorithm, BC).apply { if (params == null) initialize(1024) else initialize(params) }.generateKeyPair()

        private fun agree(privateKey: PrivateKey, publicKey: PublicKey): ByteArray =
            KeyAgreement.getInstance("ECDH", BC).apply { init(privateKey); doPhase(publicKey, true) }.generateSecret()

        private fun des(mode: Int, key: SecretKey, data: ByteArray): ByteArray =
            Cipher.getInstance("DESede/CBC/NoPadding", BC).apply { init(mode, key, IvParameterSpec(ByteArray(8))) }.doFinal(data)

        private fun bacMac(key: SecretKey, data: ByteArray): ByteArray =
            javax.crypto.Mac.getInstance("ISO9797Alg3Mac", BC).apply { init(key) }.doFinal(Util.pad(data, 8))

        /** The data objects of a BER-TLV sequence, by tag. */
        fun parse(data: ByteArray): Map<Int, ByteArray> = TLVInputStream(ByteArrayInputStream(data)).run {
            buildMap { while (available() > 0) put(readTag(), readLength().let { readValue() }) }
        }
    }
}

/** The chip's side of secure messaging: it checks and opens commands and protects responses. */
class SecureMessaging(private val encKey: SecretKey, private val macKey: SecretKey, private var ssc: Long) {
    private val aes = encKey.algorithm.startsWith("AES")
    private val block = if (aes) 16 else 8

    private fun counter() = ByteBuffer.allocate(block).putLong(block - 8, ssc).array()

    private fun cipher(mode: Int): Cipher {
        val iv = if (aes) Cipher.getInstance("AES/ECB/NoPadding", Util.getBouncyCastleProvider()).apply { init(Cipher.ENCRYPT_MODE, encKey) }.doFinal(counter()) else ByteArray(8)
        return Cipher.getInstance(if (aes) "AES/CBC/NoPadding" else "DESede/CBC/NoPadding", Util.getBouncyCastleProvider()).apply { init(mode, encKey, IvParameterSpec(iv)) }
    }

    private fun mac(data: ByteArray): ByteArray =
        Util.getMac(if (aes) "AESCMAC" else "ISO9797Alg3Mac", macKey).doFinal(Util.pad(counter() + data, block)).copyOf(8)

    /** The plain command, or null when its MAC is wrong. */
    fun unwrap(c: CommandAPDU): CommandAPDU? {
        ssc++
        val fields = StandInChip.parse(c.data)
        val dos = listOf(0x87, 0x85, 0x97).mapNotNull { tag -> fields[tag]?.let { TLVUtil.wrapDO(tag, it) } }.fold(ByteArray(0)) { a, b -> a + b }
        if (!mac(Util.pad(byteArrayOf(c.cla.toByte(), c.ins.toByte(), c.p1.toByte(), c.p2.toByte()), block) + dos).contentEquals(fields[0x8E])) return null
        val data = fields[0x87]?.let { Util.unpad(cipher(Cipher.DECRYPT_MODE).doFinal(it.copyOfRange(1, it.size))) } ?: ByteArray(0)
        val le = fields[0x97]?.let { BigInteger(1, it).toInt().takeIf { n -> n > 0 } ?: 256 } ?: 0
        return CommandAPDU(c.cla and 0xF3, c.ins, c.p1, c.p2, data, le)
    }

    fun wrap(data: ByteArray, sw: Int): ByteArray {
        ssc++
        val do87 = if (data.isEmpty()) data else TLVUtil.wrapDO(0x87, byteArrayOf(1) + cipher(Cipher.ENCRYPT_MODE).doFinal(Util.pad(data, block)))
        val dos = do87 + byteArrayOf(0x99.toByte(), 2, (sw shr 8).toByte(), sw.toByte())
        return dos + byteArrayOf(0x8E.toByte(), 8) + mac(dos) + byteArrayOf((sw shr 8).toByte(), sw.toByte())
    }
}
