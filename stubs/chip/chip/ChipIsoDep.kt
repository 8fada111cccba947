/* Stand-in behind android.nfc.tech.IsoDep under Robolectric: each APDU goes to a StandInChip. */
package chip

import android.nfc.tech.IsoDep
import java.io.IOException
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowIsoDep

@Implements(IsoDep::class)
class ChipIsoDep : ShadowIsoDep() {
    private lateinit var chip: StandInChip

    @Implementation
    override fun transceive(data: ByteArray): ByteArray {
        if (!isConnected) throw IOException("Tag was lost.")
        return chip.process(data)
    }

    @Implementation
    protected fun getHistoricalBytes(): ByteArray = chip.historicalBytes

    companion object {
        /** An IsoDep whose tag is the chip; the test or example registers ChipIsoDep in its @Config shadows. */
        fun of(chip: StandInChip): IsoDep = newInstance().also { Shadow.extract<ChipIsoDep>(it).chip = chip }
    }
}
