/* Stand-in for the ePassport library's APDU transmitter, handing on to JMRTD's SecureMessagingAPDUSender. */
package md

import ad.CommandApdu
import ad.ResponseApdu
import gd.PassportService
import net.sf.scuba.smartcards.CardService
import org.jmrtd.protocol.SecureMessagingAPDUSender

/** Sends a command under the passport service's current secure messaging and gives the plain response. */
class ApduTransmitter(private val passportService: PassportService?) {
    fun transmit(cardService: CardService, apdu: CommandApdu) =
        PassportService.call { ResponseApdu(SecureMessagingAPDUSender(cardService).transmit(passportService!!.wrapper, apdu)) }
}
