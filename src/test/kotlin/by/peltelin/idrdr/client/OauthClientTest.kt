/*
 * Checks OauthClientKt against a StandInChip reached through the ChipIsoDep shadow under
 * Robolectric. Each test calls connect, which builds a new chip with the chosen features and
 * points the test's single client at it. The test then drives readCard, authenticateCard,
 * doAuthReadSOD, doAAuth or doCAuth. Expected values are taken from the chip's own files and keys,
 * not written out by hand. The listener records every event message and progress value in lists
 * that keep growing across connects within one test.
 */
package by.peltelin.idrdr.client

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.util.Base64
import by.peltelin.idrdr.NfcReadingListener
import chip.ChipIsoDep
import chip.StandInChip
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.interfaces.ECPublicKey
import net.sf.scuba.data.Gender
import net.sf.scuba.smartcards.CardServiceException
import net.sf.scuba.smartcards.CommandAPDU
import net.sf.scuba.smartcards.ResponseAPDU
import net.sf.scuba.tlv.TLVUtil
import org.jmrtd.PassportService
import org.jmrtd.Util as JmrtdUtil
import org.jmrtd.lds.icao.DG14File
import org.jmrtd.lds.icao.DG15File
import org.jmrtd.lds.icao.MRZInfo
import org.jmrtd.protocol.EACCAProtocol
import org.jmrtd.protocol.PACEProtocol
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ChipIsoDep::class])
class OauthClientTest {
    /**
     * JUnit makes a new instance for each test, so these lists start empty per test. Tests that
     * check one step alone clear them first.
     */
    private val messages = ArrayList<String>()
    private val progress = ArrayList<Double>()
    private val client = OauthClientKt(object : NfcReadingListener {
        override fun onReadingStarted() {}
        override fun onEventMessageReceived(message: String) { messages += message }
        override fun onProgressChanged(progress: Double) { this@OauthClientTest.progress += progress }
    })
    /**
     * A TD3 passport MRZ whose given names are joined by the filler, which the BAC test expects
     * back as a space in firstName.
     */
    private val mrz = MRZInfo.createTD3MRZInfo("P", "BLR", "IVANOVA", "ANNA<MARIA", "MP1234567", "BLR", "900115",
        Gender.FEMALE, "300101", "3150190A001PB1")

    /**
     * documentNumber can differ from the MRZ's to give the client wrong BAC keys, while the dates
     * are always the MRZ's. The chip is returned so a test can compare results with its files.
     */
    private fun connect(pace: Boolean = true, aa: Boolean = true, documentNumber: String = "MP1234567",
                        secureReselect: Boolean = true): StandInChip {
        // A 40 by 50 solid blue face, whose size the BAC test checks after it comes back from DG2
        // as a PNG.
        val chip = StandInChip(mrz, Bitmap.createBitmap(40, 50, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }, pace, aa, secureReselect)
        client.connect(ChipIsoDep.of(chip), documentNumber, "900115", "300101")
        return chip
    }

    /**
     * NO_WRAP, so expected strings carry no line breaks.
     */
    private fun base64(bytes: ByteArray?) = Base64.encodeToString(bytes, Base64.NO_WRAP)

    @Test
    fun readsTheDocumentWithBac() {
        // The first read runs on a PACE chip. The asserted card comes from a second chip without
        // EF.CardAccess, read by the same client.
        connect()
        client.readCard()
        val chip = connect(pace = false)
        val card = client.readCard()
        with(card.user) {
            assertEquals(listOf("ANNA MARIA", "IVANOVA", "900115", "300101", "MP1234567", "FEMALE", "BLR", "BLR"),
                listOf(firstName, lastName, dateOfBirth, dateOfExpiry, documentNumber, gender, issuingState, nationality))
            val png = Base64.decode(imageBase64, Base64.DEFAULT)
            // A PNG stream starts with 0x89 and then the ASCII letters PNG, so bytes 1 to 3
            // identify the format.
            assertArrayEquals("PNG".toByteArray(), png.copyOfRange(1, 4))
            val face = BitmapFactory.decodeByteArray(png, 0, png.size)
            assertEquals(40 to 50, face.width to face.height)
        }
        with(card.cardBase64) {
            assertEquals(base64(chip.files[PassportService.EF_COM]), EF_COM)
            assertEquals(base64(chip.files[PassportService.EF_SOD]), EF_SOD)
            // Data group n sits at FID 0x0100 + n, so DG14 is read from 0x010E and DG15 from
            // 0x010F.
            assertEquals(listOf(1, 2, 14, 15).map { base64(chip.files[(0x0100 + it).toShort()]) }, listOf(DG1, DG2, DG14, DG15))
            // A chip made with pace = false has no EF.CardAccess, so nothing fills this field.
            assertNull(EF_CARDACCESS)
        }
        assertTrue("BAC-3. Authentication succeeded" in messages)
        // With a delta of 0.0, the last progress value must be exactly 1.0.
        assertEquals(1.0, progress.last(), 0.0)
    }

    @Test
    fun readsTheDocumentWithPace() {
        val chip = connect()
        val card = client.readCard()
        // On a PACE chip, the client is expected to report PACE and to send no BAC message at all.
        assertTrue("PACE-3. Authentication succeeded" in messages)
        assertFalse(messages.any { it.startsWith("BAC") })
        assertEquals(base64(chip.files[PassportService.EF_CARD_ACCESS]), card.cardBase64.EF_CARDACCESS)
        assertEquals("IVANOVA", card.user.lastName)

        // Cleared so that the BAC message checked below can only come from the second read.
        messages.clear()
        // This chip answers an applet SELECT sent under secure messaging with 6A81. The read is
        // still expected to succeed, through BAC.
        connect(secureReselect = false)
        assertEquals("IVANOVA", client.readCard().user.lastName)
        assertTrue("BAC-3. Authentication succeeded" in messages)
    }

    @Test
    fun aWrongMrzEndsInSw6985AndReadsNoFile() {
        // pace = false leaves BAC as the only route. Keys from the wrong document number fail the
        // chip's check in EXTERNAL AUTHENTICATE, which answers 6985.
        connect(pace = false, documentNumber = "MP7654321")
        val e = assertThrows(CardServiceException::class.java) { client.readCard() }
        assertEquals(0x6985, e.sw)
        // The failure must come before any message starting with Reading is sent.
        assertFalse(messages.any { it.startsWith("Reading") })
    }

    @Test
    fun readsTheSodAfterAuthentication() {
        val chip = connect()
        // EF.SOD is expected back in Base64, byte for byte as the chip stores it.
        assertEquals(base64(chip.files[PassportService.EF_SOD]), client.doAuthReadSOD())
    }

    @Test
    fun relaysActiveAuthentication() {
        val chip = connect()
        val challenge = ByteArray(8).also { java.security.SecureRandom().nextBytes(it) }
        // INTERNAL AUTHENTICATE is built as CLA 00, INS 88, P1 and P2 00, Lc 08, the 8-byte
        // challenge, then Le 00. doAAuth takes and returns hex.
        val response = Util.hex2Bytes(client.doAAuth("0088000008" + Util.bytesToHex(challenge) + "00"))!!
        val key = DG15File(chip.files[PassportService.EF_DG15]!!.inputStream()).publicKey
        val verifier = Signature.getInstance("SHA1withRSA/ISO9796-2", JmrtdUtil.getBouncyCastleProvider())
        verifier.initVerify(key)
        verifier.update(challenge)
        // The returned hex ends with the 2-byte status word, which is cut off before the signature
        // is checked with DG15's RSA key.
        assertTrue(verifier.verify(response.copyOf(response.size - 2)))

        connect(aa = false)
        // A chip without Active Authentication answers INS 88 with 6D00, which the client is
        // expected to raise as CardServiceException.
        assertThrows(CardServiceException::class.java) { client.doAAuth("0088000008" + Util.bytesToHex(challenge) + "00") }
    }

    /** Plays the server: an ephemeral key against DG14's, the SM Select wrapped under the keys agreed. */
    private fun chipAuthentication(chip: StandInChip, shortened: Boolean): String {
        // The key comes straight from DG14, so the test agrees its secret with the chip
        // independently of the client.
        val chipKey = DG14File(chip.files[PassportService.EF_DG14]!!.inputStream()).chipAuthenticationPublicKeyInfos[0].subjectPublicKey
        val ephemeral = KeyPairGenerator.getInstance("EC", JmrtdUtil.getBouncyCastleProvider())
            .apply { initialize((chipKey as ECPublicKey).params) }.generateKeyPair()
        val key = PACEProtocol.encodePublicKeyForSmartCard(ephemeral.public)
        // Deriving keys from the ECDH secret this way gives the test the same AES keys and zero
        // counter as the chip's chipAuthentication. That lets the SELECT of file 011E be wrapped
        // before the exchange is even sent.
        val wrapper = EACCAProtocol.restartSecureMessaging(StandInChip.CA_OID,
            EACCAProtocol.computeSharedSecret("ECDH", chipKey, ephemeral.private), 256, true)
        val select = wrapper.wrap(CommandAPDU(0, 0xA4, 2, 0x0C, byteArrayOf(1, 0x1E), 0)).bytes
        // The shortened form sends one MSE:Set KAT (P1 41, P2 A6) carrying the ephemeral key in DO
        // 91, with an empty second command. The other form sends MSE:Set AT (41 A4) with the CA
        // OID, then General Authenticate with the key in DO 80 inside 7C and Le 256.
        val response = if (shortened) {
            client.doCAuth(Util.bytesToHex(CommandAPDU(0, 0x22, 0x41, 0xA6, TLVUtil.wrapDO(0x91, key)).bytes), "", Util.bytesToHex(select))
        } else {
            client.doCAuth(Util.bytesToHex(CommandAPDU(0, 0x22, 0x41, 0xA4, JmrtdUtil.toOIDBytes(StandInChip.CA_OID)).bytes),
                Util.bytesToHex(CommandAPDU(0, 0x86, 0, 0, TLVUtil.wrapDO(0x7C, TLVUtil.wrapDO(0x80, key)), 256).bytes), Util.bytesToHex(select))
        }
        // doCAuth's result is treated as the wrapped answer to the SELECT. Unwrapping checks its
        // MAC, and a found file yields 9000, written as the hex string "9000".
        return Integer.toHexString(wrapper.unwrap(ResponseAPDU(Util.hex2Bytes(response))).sw)
    }

    @Test
    fun relaysChipAuthentication() {
        // Runs once after a PACE session and once after a BAC session.
        assertEquals("9000", chipAuthentication(connect(), shortened = false))
        assertEquals("9000", chipAuthentication(connect(pace = false), shortened = true))

        connect()
        messages.clear()
        val e = assertThrows(CardServiceException::class.java) {
            // The chip accepts only the CA OID for P1 41, so naming the PACE OID gets 6A80, and no
            // CA-3 message may follow.
            client.doCAuth("002241A4" + "0C" + Util.bytesToHex(JmrtdUtil.toOIDBytes(StandInChip.PACE_OID)), "00860000027C0000", "00")
        }
        assertEquals(0x6A80, e.sw)
        assertFalse(messages.any { it.startsWith("CA-3") })
    }

    @Test
    fun checksDg14AndDg15() {
        connect()
        // A chip with Active Authentication holds both DG14 and DG15, so both reads pass after
        // authentication.
        client.authenticateCard()
        client.readDG14()
        client.readDG15()

        connect(aa = false)
        client.authenticateCard()
        client.readDG14()
        // This chip has no DG15, and selecting a missing file gives 6A82.
        assertThrows(CardServiceException::class.java) { client.readDG15() }
    }

    @Test
    fun connectsAndDisconnects() {
        // A null IsoDep is expected to fail with NullPointerException.
        assertThrows(NullPointerException::class.java) { client.connect(null, "MP1234567", "900115", "300101") }
        connect(pace = false)
        assertTrue(client.authenticateCard())
        client.disconnect()
        // Authentication is expected to succeed again after disconnect, so BAC success is reported
        // twice.
        assertTrue(client.authenticateCard())
        assertEquals(2, messages.count { it == "BAC-3. Authentication succeeded" })
    }
}
