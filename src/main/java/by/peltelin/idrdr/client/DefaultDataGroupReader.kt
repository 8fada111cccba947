package by.peltelin.idrdr.client

import android.util.Base64
import gd.PassportService
import jd.LdsFileUtil

/** Reads a data group of the document, parsed or as its raw bytes. */
class DefaultDataGroupReader(private val passportService: PassportService) {

    fun readAsFile(fid: Short) =
        passportService.getInputStream(fid, PassportService.DEFAULT_MAX_BLOCKSIZE).use { LdsFileUtil.readFile(fid, it) }

    fun readAsRawBase64(fid: Short): String =
        passportService.getInputStream(fid, PassportService.DEFAULT_MAX_BLOCKSIZE).use { Base64.encodeToString(it.readBytes(), Base64.NO_WRAP) }
}
