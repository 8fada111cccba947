/* Stand-in behind android.nfc.tech.IsoDep under Robolectric: each APDU goes to a StandInChip. */
package chip

import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.os.Bundle
import java.io.IOException
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowIsoDep
import org.robolectric.util.ReflectionHelpers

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
        /**
         * An IsoDep whose tag is the chip, an ISO-DEP tag (tech 3) without NFC-A or NFC-B, so its ATR is the
         * historical bytes; the test or example registers ChipIsoDep in its @Config shadows.
         */
        fun of(chip: StandInChip): IsoDep = newInstance().also {
            Shadow.extract<ChipIsoDep>(it).chip = chip
            ReflectionHelpers.setField(it, "mTag", Tag.createMockTag(byteArrayOf(1), intArrayOf(3), arrayOf(Bundle()), 0))
        }
    }
}
