/* Stand-in for the smart-card library that the imports name ad.*: it hands on to SCUBA
 * (net.sf.scuba.smartcards), with Android's IsoDep as the card terminal. */
package ad

import android.nfc.tech.IsoDep
import java.io.FilterInputStream
import java.io.IOException
import net.sf.scuba.smartcards.CardService
import net.sf.scuba.smartcards.CardServiceException.SW_NONE

typealias CommandApdu = net.sf.scuba.smartcards.CommandAPDU
typealias ISO7816 = net.sf.scuba.smartcards.ISO7816

/** A card error with its status word, or ISO7816's SW_NONE (-1) when there is none. */
class CardServiceException(message: String?, private val sw: Int) : net.sf.scuba.smartcards.CardServiceException(message) {
    fun sw() = sw
    override fun getSW() = sw
}

class ResponseApdu(private val apdu: net.sf.scuba.smartcards.ResponseAPDU) {
    val bytes: ByteArray get() = apdu.bytes
    fun sw() = apdu.sw
}

/** A file on the card as a stream that reads it as it goes. */
class CardFileInputStream(private val file: net.sf.scuba.smartcards.CardFileInputStream) : FilterInputStream(file) {
    fun length(): Int = file.length
}

/** A card service over an Android IsoDep tag. */
class IsoDepCardService(private val isoDep: IsoDep) : CardService() {
    override fun open() {
        if (!isoDep.isConnected) {
            try {
                isoDep.connect()
            } catch (e: IOException) {
                throw CardServiceException("Could not connect to tag", SW_NONE).apply { initCause(e) }
            }
        }
    }

    override fun isOpen() = isoDep.isConnected

    override fun transmit(commandAPDU: CommandApdu): net.sf.scuba.smartcards.ResponseAPDU =
        try {
            net.sf.scuba.smartcards.ResponseAPDU(isoDep.transceive(commandAPDU.bytes))
        } catch (e: IOException) {
            throw CardServiceException("Could not tranceive APDU", SW_NONE).apply { initCause(e) }
        }

    override fun getATR(): ByteArray = isoDep.historicalBytes ?: isoDep.hiLayerResponse

    override fun close() = isoDep.close()

    override fun isConnectionLost(e: Exception) = e.cause is android.nfc.TagLostException
}
