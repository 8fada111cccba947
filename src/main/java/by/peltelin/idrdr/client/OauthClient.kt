/*
 * Runs an NFC session with an ICAO-style travel document chip through JMRTD. connect wraps the
 * IsoDep tag in a PassportService and builds a BAC key from the document number and dates. After
 * that, each reading or authentication method first calls authenticateCard, which tries PACE and
 * falls back to BAC. The isCardAuthenticated flag caches a good session until connect or
 * disconnect clears it. doPace leaves the EF.CardAccess bytes in cardAccessBase64 for readCard,
 * which reads EF.COM, EF.SOD and the listed data groups into Base64, fills a User from DG1 and
 * DG2, and reports steps and progress to the listener. connect must run first, since later calls
 * dereference passportService and isoDep with !!.
 */
package by.peltelin.idrdr.client

import android.graphics.Bitmap
import android.nfc.tech.IsoDep
import android.util.Base64
import android.util.Log
import by.peltelin.idrdr.Card
import by.peltelin.idrdr.CardBase64
import by.peltelin.idrdr.ImageUtil
import by.peltelin.idrdr.NfcReadingListener
import by.peltelin.idrdr.User
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.security.Security
import java.security.spec.AlgorithmParameterSpec
import net.sf.scuba.smartcards.CardFileInputStream
import net.sf.scuba.smartcards.CardServiceException
import net.sf.scuba.smartcards.CommandAPDU
import net.sf.scuba.smartcards.ISO7816
import net.sf.scuba.smartcards.IsoDepCardService
import net.sf.scuba.smartcards.ResponseAPDU
import net.sf.scuba.util.Hex
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.jmrtd.BACKey
import org.jmrtd.BACKeySpec
import org.jmrtd.PACEKeySpec
import org.jmrtd.PassportService
import org.jmrtd.lds.CardAccessFile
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
import org.jmrtd.protocol.SecureMessagingAPDUSender

/**
 * The listener receives every step message, the start signal and the progress fraction. The class
 * holds the session state for one tag at a time, and a new connect replaces it.
 */
class OauthClientKt(private var nfcReadingListener: NfcReadingListener) {

    /**
     * Set by connect. disconnect closes it, and readCard reads its maximum transceive length and
     * extended-length flag for the returned Card.
     */
    private var isoDep: IsoDep? = null

    /**
     * Null until connect succeeds. Every card operation goes through it and dereferences it with
     * !!, so calling them before connect throws a NullPointerException.
     */
    private var passportService: PassportService? = null

    /**
     * Caches the result of PACE or BAC so that repeated authenticateCard calls within one session
     * do not redo the protocol. connect and disconnect reset it to false.
     */
    private var isCardAuthenticated: Boolean = false

    /**
     * Built in connect from the document number, birth date and expiry date. doBac uses it
     * directly and doPace turns it into an MRZ-based PACE key, so both protocols depend on that
     * same input.
     */
    private var bacKeySpec: BACKeySpec? = null

    // EF.CardAccess must be in Base64 string format
    private var cardAccessBase64: String? = null

    // Register the crypto provider with the highest priority
    init {
        // Security is JVM-wide, so this registration affects the whole process, and each new
        // instance runs it again.
        Security.insertProviderAt(BouncyCastleProvider(), 1)
    }

    /**
     * Collects the FaceImageInfo entries of every FaceInfo in DG2 and uses only the first one. It
     * reads exactly imageLength bytes from its stream and decodes them by the recorded MIME type
     * through ImageUtil. The bitmap is then re-encoded as PNG and returned as single-line Base64.
     * An empty list throws IOException, and readFully throws when the stream holds fewer than
     * imageLength bytes.
     */
    private fun getBase64ImageFromDg2(dg2: DG2File): String {
        // Read out the image stored in the DG2
        val imageInfoList: MutableList<FaceImageInfo> = ArrayList()
        dg2.faceInfos.forEach { faceInfo ->
            imageInfoList.addAll(faceInfo.faceImageInfos)
        }

        // Throwing here lets readCard log the problem and still return the card without an image.
        if (imageInfoList.isEmpty()) {
            throw IOException("No image found")
        }

        val faceImageInfo: FaceImageInfo = imageInfoList.iterator().next()
        val imgLength: Int = faceImageInfo.imageLength
        val dataInputStream: DataInputStream = DataInputStream(faceImageInfo.imageInputStream)
        val buffer = ByteArray(imgLength)
        dataInputStream.readFully(buffer, 0, imgLength)

        val inputStream = ByteArrayInputStream(buffer, 0, imgLength)
        val bitmap: Bitmap = ImageUtil.decodeImage(faceImageInfo.mimeType, inputStream)
        val byteArrayOutputStream = ByteArrayOutputStream()
        // The image is re-encoded, so the Base64 holds PNG bytes whatever format the chip stored.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream)
        return Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.NO_WRAP)
    }

    /**
     * Sizes the buffer from the card file's declared length, fills it with one read call, and
     * encodes the whole buffer with NO_WRAP so the result has no line breaks.
     */
    private fun inputStreamToBase64String(input: CardFileInputStream): String {
        val dataLength: Int = input.length
        val buffer = ByteArray(dataLength)
        input.read(buffer, 0, dataLength)
        return Base64.encodeToString(buffer, Base64.NO_WRAP)
    }

    /**
     * @fun authenticateCard
     * @return Boolean
     * @brief Make authentication card
     * @details Make PACE or BAC at start of session if card was not authenticated.
     * @exception Any error of PACE, BAC
     */
    @Throws(CardServiceException::class)
    fun authenticateCard(): Boolean {
        // The listener is told reading has started on every call, including calls that find the
        // session already authenticated.
        nfcReadingListener.onReadingStarted()
        // When the flag is already true, no APDU is sent and the cached true is returned.
        if (!isCardAuthenticated) {

            // PACE runs first. Only when doPace returns false is BAC attempted, and BAC's result
            // becomes the cached flag. doBac may throw on a wrong MRZ or a transceive failure,
            // which leaves the flag false.
            isCardAuthenticated = if (!doPace()) {
                nfcReadingListener.onEventMessageReceived("PACE-3. PACE Authentication failed")
                doBac()
            } else {
                nfcReadingListener.onEventMessageReceived("PACE-3. Authentication succeeded")
                true
            }

        } else {
            Log.d(TAG, "Card is already authenticated")
        }
        return isCardAuthenticated
    }

    /**
     * @fun connect
     * @param isoDep
     * @param passportNumber
     * @param dayOfBirth
     * @param dayOfExpiry
     * @return Void
     * @brief Connect to the Android NFC subsystem and open connection with the card.
     * @details Method calling from correspond thread of application.
     * @exception Any CardServiceException
     */
    fun connect(isoDep: IsoDep?, passportNumber: String, dayOfBirth: String, dayOfExpiry: String) {
        // The tag is stored before the null check, so a null call also clears the previous tag.
        this.isoDep = isoDep
        if (null != isoDep) {
            // Android takes this timeout in milliseconds, so each transceive may wait up to two
            // seconds.
            isoDep.setTimeout(2000)
        }

        if (null != isoDep) {
            // Both branches assume a fresh tag: the service, authentication flag, stored
            // EF.CardAccess and BAC key are all rebuilt here.
            this.nfcReadingListener.onEventMessageReceived("Connecting to tag: " + isoDep.tag)

            val cardService = IsoDepCardService(isoDep)
            // A new PassportService is created on every connect, which replaces any earlier one
            // without closing it.
            passportService = PassportService(cardService, 223, 256, false, true)

            // open is skipped when the service already reports open.
            if (!passportService!!.isOpen()) {
                // Suppose to be called before actual APDU transaction.
                passportService?.open()
                nfcReadingListener.onEventMessageReceived("PassportService is opened")
            }

            // Read the ATR
            val atr: ByteArray = passportService!!.getATR()

            // Make unauthenticated Card
            this.isCardAuthenticated = false
            // EF.CardAccess is kept from this card's own PACE only
            cardAccessBase64 = null

            // BAC key from the MRZ data
            bacKeySpec = BACKey(passportNumber, dayOfBirth, dayOfExpiry)

            // The ATR is logged only and not kept.
            this.nfcReadingListener.onEventMessageReceived("Connected to tag: " + isoDep.tag + " with ATR=" + Util.bytesToHex(atr))
        } else {
            // A null tag ends the call with this exception after this.isoDep has been set to null.
            throw NullPointerException("IsoDep is null")
        }
    }

    /**
     * @fun disconnect
     * @return Void
     * @brief Disconnect from tag.
     * @details Method calling from correspond thread of application.
     */
    fun disconnect() {
        // The tag is closed first, then the service if it is still open. The passportService
        // reference is kept, so any later card call needs a new connect.
        this.nfcReadingListener.onEventMessageReceived("Disconnecting from tag")
        this.isoDep?.close()
        this.nfcReadingListener.onEventMessageReceived("IsoDep was closed")
        if (null != passportService && passportService!!.isOpen()) {
            passportService!!.close()
            nfcReadingListener.onEventMessageReceived("PassportService was closed")
        }
        // Make unauthenticated card
        isCardAuthenticated = false
    }

    /**
     * Sends an Active Authentication command APDU and returns the raw response APDU.
     */
    @Throws(CardServiceException::class)
    fun doAAInternalAuth(bytes: ByteArray?): ByteArray {

        // An unauthenticated session is set up first, so the command travels over the PACE or BAC
        // secure channel. The SecureMessagingAPDUSender uses the wrapper that authentication
        // installed.
        authenticateCard()
        val apdu = CommandAPDU(bytes)
        try {
            val apduSender: SecureMessagingAPDUSender = SecureMessagingAPDUSender(passportService)
            val response: ResponseAPDU =
                apduSender.transmit(passportService!!.getWrapper(), apdu)
            // The log shows the plain command and the raw response as hex.
            nfcReadingListener.onEventMessageReceived("AA-1. ActiveAuth C-APDU = ${Hex.bytesToHexString(apdu.bytes)} -> R-APDU = ${Hex.bytesToHexString(response.bytes)}")

            // sw is narrowed to Short to compare with ISO7816.SW_NO_ERROR. The logs print it
            // through toUShort, so 0x9000 (Short -28672) appears as "9000", not "-7000".
            val sw: Short = response.sw.toShort()
            // Any status other than success throws a CardServiceException with that status. The
            // catch below logs it again together with the command and rethrows, so callers see the
            // card's status in e.sw.
            if (sw != ISO7816.SW_NO_ERROR) {
                nfcReadingListener.onEventMessageReceived("AA-2. ActiveAuth APDU failed. SW = " + sw.toUShort().toString(16))
                // The exception is raised inside the try, so the catch below also handles it.
                throw CardServiceException("Internal authentication failed", sw.toInt())
            }
            nfcReadingListener.onEventMessageReceived("AA-2. ActiveAuth APDU successed. SW = " + sw.toUShort().toString(16))

            // The raw response bytes are returned unchanged. doAAuth converts them to hex.
            return response.bytes
        } catch (e: CardServiceException) {
            // Catches both transmission failures and the status check above, so every failed AA
            // command is logged with its bytes before the exception goes on.
            nfcReadingListener.onEventMessageReceived("Exception during transmission of AA command APDU = ${Hex.bytesToHexString(apdu.bytes)}. Error: ${e.message}.")
            throw e
        }
    }

    /**
     * @fun doAAuth
     * @param hexCommand command APDU encoded to Hex
     * @return The ResponseAPDU represented by a hex string.
     * @brief Implements Active Authentication of the represented document.
     */
    @Throws(CardServiceException::class)
    fun doAAuth(hexCommand: String?): String {
        // Hex text in, hex text out. All card work, including authentication, happens in
        // doAAInternalAuth.
        val bytesResponse: ByteArray = doAAInternalAuth(Util.hex2Bytes(hexCommand))

        val result: String = Util.bytesToHex(bytesResponse)
        nfcReadingListener.onEventMessageReceived("AA Authentication result: $result")
        return result
    }

    /**
     * @fun doAuthReadSOD
     * @return Base64 encoded EF.SOD file
     * @brief Reads EF.SOD of the represented document after authentication.
     */
    @Throws(CardServiceException::class, IOException::class)
    fun doAuthReadSOD(): String {
        // The file is read through the authenticated service.
        authenticateCard()
        val dataInputStream: InputStream = passportService!!.getInputStream(PassportService.EF_SOD, PassportService.DEFAULT_MAX_BLOCKSIZE)
        // Parsing the file as SODFile and taking encoded returns its DER bytes rather than the raw
        // read buffer.
        val sodFile: SODFile = LDSFileUtil.getLDSFile(PassportService.EF_SOD, dataInputStream) as SODFile
        val encodedSOD: ByteArray = sodFile.encoded
        nfcReadingListener.onEventMessageReceived("RA-1. " + "File read")

        // To Base 64
        return Base64.encodeToString(encodedSOD, Base64.NO_WRAP)
    }

    /**
     * Selects the LDS applet without the PACE flag and runs BAC with bacKeySpec. Returns true on
     * success. A CardServiceException with status conditions-not-satisfied or the message "Could
     * not tranceive APDU" is rethrown, and any other CardServiceException is logged and gives
     * false. Exceptions of other types are not caught here.
     */
    @Throws(CardServiceException::class)
    fun doBac(): Boolean {
        // Stays false unless both the applet select and doBAC complete.
        var result: Boolean = false
        try {
            // Select the LDS Application of eMRTD
            nfcReadingListener.onEventMessageReceived("BAC-1. Select MRTD applet")
            // The false argument marks that no PACE session precedes this select. doPace passes
            // true after its own PACE.
            passportService?.sendSelectApplet(false)

            nfcReadingListener.onEventMessageReceived("BAC-2. Authenticate with $bacKeySpec")
            passportService?.doBAC(bacKeySpec)
            nfcReadingListener.onEventMessageReceived("BAC-3. " + "Authentication succeeded")

            result = true
        } catch (e: CardServiceException) {
            // The status is printed through Short and UShort, so a status such as 0x6982 appears
            // as "6982".
            nfcReadingListener.onEventMessageReceived(" BAC-3. Authentication failed. SW: ${e.sw.toShort().toUShort().toString(16)}. Error: ${e.message}, ${e.cause}")
            // If MRZ is incorrect
            if (e.sw == ISO7816.SW_CONDITIONS_NOT_SATISFIED.toInt()) {
                throw e
            }
            // The transport failure is matched only by this exact message text.
            if (e.message == "Could not tranceive APDU") {
                throw e
            }
        }
        return result
    }

    /**
     * @fun doCAuth
     * @param mseAPDU MSE:Set AT C-APDU encoded to Hex
     * @param authAPDU General Authenticate C-APDU encoded to Hex, empty or null for the shortened protocol
     * @param smSelectAPDU SM Select C-APDU encoded to Hex
     * @return The ResponseAPDU represented by a hex string.
     * @brief Execution of Chip Authentication of the represented document with the standard or the shortened protocol.
     */
    @Throws(CardServiceException::class)
    fun doCAuth(mseAPDU: String?, authAPDU: String?, smSelectAPDU: String?): String {
        // An empty or null authAPDU selects the shortened protocol, which sends only MSE and SM
        // Select. For example, authAPDU "" goes to doShortCAuth and the General Authenticate step
        // is skipped.
        val bytesResponse: ByteArray =
            if (authAPDU == null || authAPDU.length == 0) {    // Shortened protocol
                nfcReadingListener.onEventMessageReceived("CA-0. Shortened authentication protocol")
                doShortCAuth(Util.hex2Bytes(mseAPDU), Util.hex2Bytes(smSelectAPDU))
            } else {       // Standard protocol
                nfcReadingListener.onEventMessageReceived("CA-0. Standard authentication protocol")
                doCAuth(Util.hex2Bytes(mseAPDU), Util.hex2Bytes(authAPDU), Util.hex2Bytes(smSelectAPDU))
            }
        val bytesString: String = Util.bytesToHex(bytesResponse)
        nfcReadingListener.onEventMessageReceived("CA Authentication result: $bytesString")
        return bytesString
    }

    /**
     * Sends three caller-built APDUs in a fixed order: MSE Set AT, then General Authenticate, then
     * SM Select. Each is checked for the success status before the next is sent, so a failure
     * stops the sequence with a CardServiceException carrying the card's status. Only the SM
     * Select response is returned.
     */
    @Throws(CardServiceException::class)
    fun doCAuth(mseAPDU: ByteArray?, authAPDU: ByteArray?, smSelectAPDU: ByteArray?): ByteArray {
        // Ensure there is a valid session
        // Either PACE or BAC
        authenticateCard()

        // Reused for each of the three exchanges. Earlier responses are only logged.
        var apduResp: ResponseAPDU
        var sw: Short
        // MSE Set Access Template C-APDU
        val apduSender: SecureMessagingAPDUSender = SecureMessagingAPDUSender(passportService)
        val aTemplateAPDU: CommandAPDU = CommandAPDU(mseAPDU)
        // The first two commands are wrapped with the secure messaging of the current PACE or BAC
        // session.
        apduResp = apduSender.transmit(passportService!!.getWrapper(), aTemplateAPDU)
        sw = apduResp.sw.toShort()
        nfcReadingListener.onEventMessageReceived("CA-1. MSE Set AT: C-APDU = ${Util.bytesToHex(aTemplateAPDU.bytes)} -> R-APDU = ${Util.bytesToHex(apduResp.bytes)}")
        if (sw != ISO7816.SW_NO_ERROR) {
            nfcReadingListener.onEventMessageReceived("CA-2. MSE Set AT APDU failed; SW = " + sw.toUShort().toString(16))
            throw CardServiceException("Sending MSE Set AT failed", sw.toInt())
        }
        nfcReadingListener.onEventMessageReceived("CA-2. MSE Set AT APDU successed; SW = " + sw.toUShort().toString(16))

        // General Authentication C-APDU
        val authCommand: CommandAPDU = CommandAPDU(authAPDU)
        apduResp = apduSender.transmit(passportService!!.getWrapper(), authCommand)
        sw = apduResp.sw.toShort()
        nfcReadingListener.onEventMessageReceived("CA-3. General Authenticate: C-APDU = ${Util.bytesToHex(authCommand.bytes)} -> R-APDU = ${Util.bytesToHex(apduResp.bytes)}")
        if (sw != ISO7816.SW_NO_ERROR) {
            nfcReadingListener.onEventMessageReceived("CA-4. General Authenticate APDU failed; SW = " + sw.toUShort().toString(16))
            // The card's status goes into the exception, so callers can tell which step failed
            // from the message and e.sw.
            throw CardServiceException("Sending General Authentiocate failed", sw.toInt())
        }
        nfcReadingListener.onEventMessageReceived("CA-4. General Authenticate APDU succeeded; SW = " + sw.toUShort().toString(16))

        // SM Select C-APDU
        val smSelCommand: CommandAPDU = CommandAPDU(smSelectAPDU)
        // SM Select goes through passportService.transmit, as it is, not through the
        // SecureMessagingAPDUSender used for the two commands before it.
        apduResp = passportService!!.transmit(smSelCommand)
        sw = apduResp.sw.toShort()
        nfcReadingListener.onEventMessageReceived("CA-5. SM Select: C-APDU = ${Util.bytesToHex(smSelCommand.bytes)} -> R-APDU = ${Util.bytesToHex(apduResp.bytes)}")
        if (sw != ISO7816.SW_NO_ERROR) {
            nfcReadingListener.onEventMessageReceived("CA-6. SM Select APDU failed; SW = " + sw.toUShort().toString(16))
            throw CardServiceException("SM Select failed", sw.toInt())
        }
        nfcReadingListener.onEventMessageReceived("CA-6. SM Select APDU successed; SW = " + sw.toUShort().toString(16))
        // The raw SM Select response is returned, and doCAuth(String...) converts it to hex.
        return apduResp.bytes
    }

    /**
     * @fun doPace
     * @return boolean - returns true if PACE succeeded.
     * @brief Implements PACE.
     * @details If PACE succeeds, BAC is not performed.
     */
    fun doPace(): Boolean {

        // Becomes true only after doPACE and the applet reselect both complete without a
        // CardServiceException.
        var result = false
        // Kept outside the try so that finally can close the EF.CardAccess stream on every path.
        var cardAccessInputStream: InputStream? = null
        try {
            // Try to extract the domain parameter information
            nfcReadingListener.onEventMessageReceived("PACE-1. Authenticate with ${bacKeySpec}")
            // EF.CardAccess is read before any authentication. Its SecurityInfos tell which PACE
            // protocol and domain parameters the chip offers.
            cardAccessInputStream = passportService!!.getInputStream(PassportService.EF_CARD_ACCESS, PassportService.DEFAULT_MAX_BLOCKSIZE)
            val cardAccessFile: CardAccessFile = CardAccessFile(cardAccessInputStream)

            val securityInfoCollection: Collection<SecurityInfo> =
                cardAccessFile.getSecurityInfos()
            nfcReadingListener.onEventMessageReceived("PACE-2. Card access file: $cardAccessFile")
            // Only the first PACEInfo is tried. When EF.CardAccess lists no PACEInfo, the loop
            // ends with result false, no exception is thrown, and authenticateCard falls back to
            // BAC.
            for (securityInfo: SecurityInfo in securityInfoCollection) {
                if (securityInfo is PACEInfo) {
                    val oid: String = securityInfo.getObjectIdentifier()
                    // PACE key derived from the MRZ data
                    val mrzPaceKey: PACEKeySpec = PACEKeySpec.createMRZKey(bacKeySpec)

                    // The standard parameter ID from the PACEInfo is mapped to an algorithm
                    // parameter spec, and both are handed to doPACE with the PACEInfo OID.
                    val parameters: AlgorithmParameterSpec? = PACEInfo.toParameterSpec(securityInfo.getParameterId())
                    passportService?.doPACE(mrzPaceKey, oid, parameters, securityInfo.getParameterId())
                    result = true

                    // To Base 64
                    cardAccessBase64 = Base64.encodeToString(cardAccessFile.getEncoded(), Base64.NO_WRAP)

                    // Reselect MRTD applet
                    passportService?.sendSelectApplet(true)

                    // The loop exits right after this because of the check below.
                    result = true
                }
                // Stops after the first successful PACEInfo.
                if (result) break
            }
        } catch (e: CardServiceException) {
            // 0x6A82 is the ISO 7816 "file not found" status, meaning the card has no
            // EF.CardAccess. For any other card error the service is closed and reopened before
            // the caller falls back to BAC. A PACE whose applet reselect failed counts as failed.
            result = false
            // A failed doPACE or applet reselect lands here, and result is forced back to false.
            nfcReadingListener.onEventMessageReceived("PACE-2. PACE Authentication failed. SW: ${e.sw.toShort().toUShort().toString(16)}. Error: ${e.message}, ${e.cause}.")
            // Restart the service unless EF.CardAccess was not found
            if (e.sw != ISO7816.SW_FILE_NOT_FOUND.toInt()) {
                // Closing and reopening the service gives BAC a fresh channel after a failed PACE
                // exchange.
                passportService?.close()
                passportService?.open()
                nfcReadingListener.onEventMessageReceived("PACE-2a. PassportService restarted")
            }
        } catch (e: Exception) {
            // Errors other than CardServiceException are only logged, and the service is not
            // restarted.
            nfcReadingListener.onEventMessageReceived("PACE-2. PACE Authentication failed. Error: ${e.message}.")
        } finally {
            // Closing the stream may fail on its own. That failure is printed and does not change
            // the result.
            try {
                cardAccessInputStream?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        // False here leads authenticateCard to try BAC.
        return result
    }

    /**
     * Shortened Chip Authentication: an extended MSE Set AT over the secure channel, then SM
     * Select sent through passportService.transmit. Each step must return the success status, and
     * any other status throws CardServiceException with that status. Returns the SM Select
     * response bytes.
     */
    @Throws(CardServiceException::class)
    fun doShortCAuth(mseAPDU: ByteArray?, smAPDU: ByteArray?): ByteArray {
        // Ensure there is a valid session
        // Either PACE or BAC
        authenticateCard()

        var apduResp: ResponseAPDU
        var sw: Short

        // MSE Extended Set Access Template C-APDU
        val apduSender: SecureMessagingAPDUSender = SecureMessagingAPDUSender(passportService)
        val aTemplateAPDU: CommandAPDU = CommandAPDU(mseAPDU)
        // The command is wrapped with the secure messaging that authenticateCard set up.
        apduResp = apduSender.transmit(passportService!!.getWrapper(), aTemplateAPDU)
        sw = apduResp.sw.toShort()
        nfcReadingListener.onEventMessageReceived("CA-1. Extended MSE Set AT: C-APDU = ${Util.bytesToHex(aTemplateAPDU.bytes)} -> R-APDU = ${Util.bytesToHex(apduResp.bytes)}")
        if (sw != ISO7816.SW_NO_ERROR) {
            nfcReadingListener.onEventMessageReceived("CA-2. MSE Set AT APDU failed; SW = " + sw.toUShort().toString(16))
            throw CardServiceException("Sending MSE Set AT failed", sw.toInt())
        }
        nfcReadingListener.onEventMessageReceived("CA-2. MSE Set AT APDU successed; SW = " + sw.toUShort().toString(16))

        // SM Select C-APDU
        val smSelCommand: CommandAPDU = CommandAPDU(smAPDU)
        // As in the standard protocol, SM Select is sent through passportService.transmit, and
        // only its response is returned.
        apduResp = passportService!!.transmit(smSelCommand)
        sw = apduResp.sw.toShort()
        nfcReadingListener.onEventMessageReceived("CA-3. SM Select: C-APDU = ${Util.bytesToHex(smSelCommand.bytes)} -> R-APDU = ${Util.bytesToHex(apduResp.bytes)}")
        if (sw != ISO7816.SW_NO_ERROR) {
            nfcReadingListener.onEventMessageReceived("CA-3. SM Select APDU failed; SW = " + sw.toUShort().toString(16))
            throw CardServiceException("Sending SM Select failed", sw.toInt())
        }
        nfcReadingListener.onEventMessageReceived("CA-4. SM Select APDU successed; SW = " + sw.toUShort().toString(16))
        return apduResp.bytes
    }

    /**
     * @fun readCard
     * @return Card data object.
     * @details Read Lds File files on Card.
     */
    fun readCard(): Card {
        // The raw Base64 of each file read is collected here. Fields stay unset for files that are
        // missing or failed to read.
        val cardBase64: CardBase64 = CardBase64()
        val user: User = User()

        var comFile: COMFile? = null
        var sodFile: SODFile? = null

        // Empty unless EF.COM is read, so a failed COM read means no data groups are read and the
        // user stays empty.
        var dataGroupNumbers: MutableList<Int> = ArrayList()

        // Authenticates before the first read. Inside the data-group loop, authentication is
        // checked again for each group.
        authenticateCard()

        // read out the EF_COM file, so we can see which datagroups are available
        try {
            nfcReadingListener.onEventMessageReceived("Reading COM")
            val comInputStream: InputStream = passportService!!.getInputStream(PassportService.EF_COM, PassportService.DEFAULT_MAX_BLOCKSIZE)
            comFile = LDSFileUtil.getLDSFile(PassportService.EF_COM, comInputStream) as COMFile
            nfcReadingListener.onEventMessageReceived("COM was read successfully")
        } catch (e: Exception) {
            nfcReadingListener.onEventMessageReceived("Exception while reading COM. Error: ${e.message}")
            // Only a lost tag or a transceive failure, matched by message text, stops readCard.
            // Other COM errors leave comFile null and reading continues.
            if (e.message == "Tag was lost.") {
                throw e
            }
            if (e.message == "Could not tranceive APDU") {
                throw e
            }
        }

        try {
            nfcReadingListener.onEventMessageReceived("Reading SOD")
            // read out the EF_SOD file
            val sodInputStream: InputStream = passportService!!.getInputStream(PassportService.EF_SOD, PassportService.DEFAULT_MAX_BLOCKSIZE)
            sodFile = LDSFileUtil.getLDSFile(PassportService.EF_SOD, sodInputStream) as SODFile
            nfcReadingListener.onEventMessageReceived("SOD was read successfully")
        } catch (e: Exception) {
            nfcReadingListener.onEventMessageReceived("Exception while reading SOD. Error: ${e.message}")
            // SOD errors follow the same rule as COM: these two messages rethrow, and anything
            // else leaves sodFile null.
            if (e.message == "Tag was lost.") {
                throw e
            }
            if (e.message == "Could not tranceive APDU") {
                throw e
            }
        }

        // The data group numbers come from EF.COM's tag list. Groups not listed there are never
        // read.
        if (null != comFile) {
            cardBase64.EF_COM = Base64.encodeToString(comFile.encoded, Base64.NO_WRAP)
            dataGroupNumbers = LDSFileUtil.getDataGroupNumbers(comFile)
            nfcReadingListener.onEventMessageReceived("The following DataGroups were found: ${dataGroupNumbers}")
        }

        if (null != sodFile) {
            val encodedSOD: ByteArray = sodFile.encoded
            cardBase64.EF_SOD = Base64.encodeToString(encodedSOD, Base64.NO_WRAP)
        }

        // Present only when PACE succeeded in this session, because connect clears it and only
        // doPace sets it.
        if (null != cardAccessBase64) {
            cardBase64.EF_CARDACCESS = cardAccessBase64!!
        }

        // Use a Default DataGroup Reader
        val dgReader = DefaultDataGroupReader(passportService!!)

        // Data groups are known only from EF_COM
        if (dataGroupNumbers.isNotEmpty()) {

            var dg2File: DG2File? = null
            var dg1File: DG1File? = null

            // For each listed group: check the session, read the file, log, then report progress.
            // For example, with groups [1, 2, 14] the progress values are 1/3, 2/3 and 1.0.
            dataGroupNumbers.forEachIndexed { dgIndex, dataGroupNumber ->
                // Re-authenticate if needed; give up after the third attempt
                for (attempt in 0 until 3) {
                    // Each pass calls authenticateCard, which returns the cached true once the
                    // session exists. A false on the first two passes is ignored, and only a false
                    // on the third throws with conditions-not-satisfied status.
                    if (!authenticateCard() && attempt == 2) {
                        throw CardServiceException("MRZ is not valid", ISO7816.SW_CONDITIONS_NOT_SATISFIED.toInt())
                    }
                }
                try {
                    when (dataGroupNumber) {
                        // Read MRZ
                        1 -> {
                            // DG1 is parsed for the MRZ fields that fill user, and its raw Base64
                            // is stored as well.
                            dg1File = dgReader.readAsFile(PassportService.EF_DG1) as DG1File
                            cardBase64.DG1 = dgReader.readAsRawBase64(PassportService.EF_DG1)
                        }
                        // Read Face image
                        2 -> {
                            // DG2 is parsed for the face image and also stored as raw Base64.
                            dg2File = dgReader.readAsFile(PassportService.EF_DG2) as DG2File
                            cardBase64.DG2 = dgReader.readAsRawBase64(PassportService.EF_DG2)
                        }

                        3 -> {
                            cardBase64.DG3 = dgReader.readAsRawBase64(PassportService.EF_DG3)
                        }

                        4 -> {
                            cardBase64.DG4 = dgReader.readAsRawBase64(PassportService.EF_DG4)
                        }

                        5 -> {
                            cardBase64.DG5 = dgReader.readAsRawBase64(PassportService.EF_DG5)
                        }

                        6 -> {
                            cardBase64.DG6 = dgReader.readAsRawBase64(PassportService.EF_DG6)
                        }

                        7 -> {
                            cardBase64.DG7 = dgReader.readAsRawBase64(PassportService.EF_DG7)
                        }

                        8 -> {
                            cardBase64.DG8 = dgReader.readAsRawBase64(PassportService.EF_DG8)
                        }

                        9 -> {
                            cardBase64.DG9 = dgReader.readAsRawBase64(PassportService.EF_DG9)
                        }

                        10 -> {
                            cardBase64.DG10 = dgReader.readAsRawBase64(PassportService.EF_DG10)
                        }

                        11 -> {
                            // DG11 and DG12 are read through the service's file stream and encoded
                            // by inputStreamToBase64String instead of through dgReader.
                            val dg11FileStream = passportService!!.getInputStream(PassportService.EF_DG11, PassportService.DEFAULT_MAX_BLOCKSIZE)
                            cardBase64.DG11 = inputStreamToBase64String(dg11FileStream)
                        }

                        12 -> {
                            val dg12FileStream = passportService!!.getInputStream(PassportService.EF_DG12, PassportService.DEFAULT_MAX_BLOCKSIZE)
                            cardBase64.DG12 = inputStreamToBase64String(dg12FileStream)
                        }

                        13 -> {
                            cardBase64.DG13 = dgReader.readAsRawBase64(PassportService.EF_DG13)
                        }

                        14 -> {
                            cardBase64.DG14 = dgReader.readAsRawBase64(PassportService.EF_DG14)
                        }

                        15 -> {
                            cardBase64.DG15 = dgReader.readAsRawBase64(PassportService.EF_DG15)
                        }

                        16 -> {
                            cardBase64.DG16 = dgReader.readAsRawBase64(PassportService.EF_DG16)
                        }

                        else -> {
                            // An unknown number stores nothing, but the success message below is
                            // still logged.
                            nfcReadingListener.onEventMessageReceived("Trying to read unknown DataGroup ${dataGroupNumber}")
                        }
                    }
                    nfcReadingListener.onEventMessageReceived("DG${dataGroupNumber} was read successfully")
                } catch (e: Exception) {
                    // Any failure for one group is logged with its stack trace.
                    nfcReadingListener.onEventMessageReceived("Error while reading DG${dataGroupNumber}. Message: ${e.message}. StackTrace: ${e.stackTrace.contentToString()}")
                    // Transport errors abort the reading
                    if (e is IOException) {
                        // IOException, which includes a lost tag, ends readCard. Other exceptions
                        // skip only this group, and the loop continues.
                        throw e
                    }
                }
                // Update progress
                nfcReadingListener.onProgressChanged((dgIndex.toDouble() + 1) / dataGroupNumbers.size)
            }

            // Fill the user data from the MRZ
            if (null != dg1File) {
                // The MRZ secondary identifier becomes the first name and the primary identifier
                // the last name. The dates are kept as the MRZ strings.
                val mrzInfo: MRZInfo = dg1File!!.mrzInfo

                user.firstName = mrzInfo.secondaryIdentifier
                user.lastName = mrzInfo.primaryIdentifier
                user.dateOfBirth = mrzInfo.dateOfBirth
                user.dateOfExpiry = mrzInfo.dateOfExpiry
                user.documentNumber = mrzInfo.documentNumber
                user.personalNumber = mrzInfo.personalNumber
                // Gender is stored through its toString form.
                user.gender = mrzInfo.gender.toString()
                user.issuingState = mrzInfo.issuingState
                user.nationality = mrzInfo.nationality
            }

            if (null != dg2File) {
                try {
                    // Image extraction errors are logged and leave imageBase64 unset, so a bad
                    // image does not stop the card from being returned.
                    val base64Image: String = getBase64ImageFromDg2(dg2File!!)
                    user.imageBase64 = base64Image
                }
                catch (e: Exception) {
                    nfcReadingListener.onEventMessageReceived("Couldn't extract image from DG2. Error: ${e.message}.")
                }
            }
        }
        // The tag's maximum transceive length and extended-length APDU support are passed as
        // strings. The isoDep!! here requires connect to have run.
        return Card(cardBase64, user, "${isoDep!!.maxTransceiveLength}", "${isoDep!!.isExtendedLengthApduSupported}")
    }

    /**
     * Parses DG14 from the current session and takes its encoded bytes. The use block closes the
     * stream even when parsing throws. Unlike the other readers, it does not call
     * authenticateCard.
     */
    @Throws(CardServiceException::class, IOException::class)
    fun readDG14() {
        passportService!!.getInputStream(PassportService.EF_DG14, PassportService.DEFAULT_MAX_BLOCKSIZE).use { dg14InputStream ->
            (LDSFileUtil.getLDSFile(PassportService.EF_DG14, dg14InputStream) as DG14File).encoded
        }
    }

    /**
     * Does the same as readDG14 for DG15, again without calling authenticateCard first.
     */
    @Throws(CardServiceException::class, IOException::class)
    fun readDG15() {
        passportService!!.getInputStream(PassportService.EF_DG15, PassportService.DEFAULT_MAX_BLOCKSIZE).use { dg15InputStream ->
            (LDSFileUtil.getLDSFile(PassportService.EF_DG15, dg15InputStream) as DG15File).encoded
        }
    }

    companion object {
        /**
         * The class's simple name, used as the Log.d tag in authenticateCard.
         */
        private val TAG = OauthClientKt::class.java.simpleName
    }
}
