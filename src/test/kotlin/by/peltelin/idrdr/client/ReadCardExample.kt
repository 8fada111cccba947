/*
 * Prints every event and progress value as it arrives. After readCard it prints the holder's
 * fields and the names of the CardBase64 fields that are not null, then disconnects the client.
 */
package by.peltelin.idrdr.client

import android.graphics.Bitmap
import android.graphics.Color
import by.peltelin.idrdr.NfcReadingListener
import chip.ChipIsoDep
import chip.StandInChip
import net.sf.scuba.data.Gender
import org.jmrtd.lds.icao.MRZInfo
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Plays the calling app's part: reads a sample document from the stand-in chip and prints what it gets. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ChipIsoDep::class])
class ReadCardExample {
    @Test
    fun readCard() {
        val mrz = MRZInfo.createTD3MRZInfo("P", "BLR", "IVANOVA", "ANNA<MARIA", "MP1234567", "BLR", "900115",
            Gender.FEMALE, "300101", "3150190A001PB1")
        val face = Bitmap.createBitmap(40, 50, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        val client = OauthClientKt(object : NfcReadingListener {
            override fun onReadingStarted() = println("Reading started")
            override fun onEventMessageReceived(message: String) = println(message)
            override fun onProgressChanged(progress: Double) = println("Progress: $progress")
        })
        // The default chip has PACE, Active Authentication and secure reselect, so EF.CardAccess
        // and DG15 exist, and the dates and number passed match the MRZ.
        client.connect(ChipIsoDep.of(StandInChip(mrz, face)), "MP1234567", "900115", "300101")
        val card = client.readCard()
        with(card.user) {
            println("Holder: $firstName $lastName, born $dateOfBirth, $gender, $nationality")
            println("Document: $documentNumber of $issuingState, expires $dateOfExpiry, face PNG of ${imageBase64?.length} Base64 chars")
        }
        // declaredFields are the private backing fields of CardBase64's properties, so each is
        // made accessible before it is read. Only the non-null fields, the files actually read,
        // are kept.
        val filled = card.cardBase64.javaClass.declaredFields.filter { it.isAccessible = true; it.get(card.cardBase64) != null }
        println("Filled: ${filled.map { it.name }}")
        client.disconnect()
    }
}
