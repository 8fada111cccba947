/* Stand-in for the ePassport library's keys and passport service, handing on to JMRTD. Every
 * card error that leaves it is an ad.CardServiceException with the library's message and SW. */
package gd

import ad.CardFileInputStream
import ad.CardServiceException
import ad.CommandApdu
import ad.ResponseApdu
import java.math.BigInteger
import java.security.spec.AlgorithmParameterSpec
import net.sf.scuba.smartcards.CardService
import org.jmrtd.PassportService as Jmrtd

typealias BACKeySpec = org.jmrtd.BACKeySpec
typealias BACKeySpecImpl = org.jmrtd.BACKey
typealias PACEKeySpec = org.jmrtd.PACEKeySpec

class PassportService(private val cardService: CardService, maxTranceiveLength: Int, maxBlockSize: Int, isSFIEnabled: Boolean, shouldCheckMAC: Boolean) {
    private val service = Jmrtd(cardService, maxTranceiveLength, maxBlockSize, isSFIEnabled, shouldCheckMAC)

    /** The secure messaging in use, null before BAC or PACE. */
    val wrapper get() = service.wrapper

    fun isOpen() = service.isOpen
    fun open() = call { service.open() }
    fun close() = service.close()
    fun getAtr(): ByteArray = call { service.atr }
    fun selectApplet(hasPaceSucceeded: Boolean) = call { service.sendSelectApplet(hasPaceSucceeded) }
    fun doBAC(bacKey: BACKeySpec?) = call { service.doBAC(bacKey) }
    fun doPace(key: PACEKeySpec, oid: String, params: AlgorithmParameterSpec?, parameterId: BigInteger) =
        call { service.doPACE(key, oid, params, parameterId) }
    fun getInputStream(fid: Short, maxBlockSize: Int) = call { CardFileInputStream(service.getInputStream(fid, maxBlockSize)) }
    fun getCardService() = cardService

    /** Sends the APDU as it is, outside the secure messaging. */
    fun sendApdu(apdu: CommandApdu) = call { ResponseApdu(service.transmit(apdu)) }

    companion object {
        const val EF_COM = Jmrtd.EF_COM
        const val EF_SOD = Jmrtd.EF_SOD
        const val EF_CARD_ACCESS = Jmrtd.EF_CARD_ACCESS
        const val EF_DG1 = Jmrtd.EF_DG1
        const val EF_DG2 = Jmrtd.EF_DG2
        const val EF_DG3 = Jmrtd.EF_DG3
        const val EF_DG4 = Jmrtd.EF_DG4
        const val EF_DG5 = Jmrtd.EF_DG5
        const val EF_DG6 = Jmrtd.EF_DG6
        const val EF_DG7 = Jmrtd.EF_DG7
        const val EF_DG8 = Jmrtd.EF_DG8
        const val EF_DG9 = Jmrtd.EF_DG9
        const val EF_DG10 = Jmrtd.EF_DG10
        const val EF_DG11 = Jmrtd.EF_DG11
        const val EF_DG12 = Jmrtd.EF_DG12
        const val EF_DG13 = Jmrtd.EF_DG13
        const val EF_DG14 = Jmrtd.EF_DG14
        const val EF_DG15 = Jmrtd.EF_DG15
        const val EF_DG16 = Jmrtd.EF_DG16
        const val DEFAULT_MAX_BLOCKSIZE = Jmrtd.DEFAULT_MAX_BLOCKSIZE

        /** Runs a card call, giving its card error as an ad.CardServiceException. */
        fun <T> call(block: () -> T): T =
            try {
                block()
            } catch (e: net.sf.scuba.smartcards.CardServiceException) {
                throw e as? CardServiceException ?: CardServiceException(e.message, e.sw).apply { initCause(e) }
            }
    }
}
