/* Stand-in for the library's hex formatter, handing on to SCUBA's Hex. */
package cd

object HexFormatter {
    fun format(bytes: ByteArray): String = net.sf.scuba.util.Hex.bytesToHexString(bytes)
}
