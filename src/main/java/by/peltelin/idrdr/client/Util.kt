/*
 * Converts hex text to bytes, two digits per byte, and bytes back to uppercase hex.
 */
package by.peltelin.idrdr.client

object Util {
    fun hex2Bytes(hex: String?): ByteArray? = hex?.chunked(2)?.map { it.toInt(16).toByte() }?.toByteArray()

    fun bytesToHex(bytes: ByteArray): String = bytes.joinToString("") { "%02X".format(it) }
}
