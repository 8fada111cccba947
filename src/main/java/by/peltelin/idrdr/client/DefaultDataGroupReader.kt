package by.peltelin.idrdr.client

import android.util.Base64
import org.jmrtd.PassportService
import org.jmrtd.lds.LDSFile
import org.jmrtd.lds.LDSFileUtil

/** Reads a data group of the document, parsed or as its raw bytes. */
class DefaultDataGroupReader(private val passportService: PassportService) {

    fun readAsFile(fid: Short): LDSFile =
        passportService.getInputStream(fid, PassportService.DEFAULT_MAX_BLOCKSIZE).use { LDSFileUtil.getLDSFile(fid, it) }

    fun readAsRawBase64(fid: Short): String =
        passportService.getInputStream(fid, PassportService.DEFAULT_MAX_BLOCKSIZE).use { Base64.encodeToString(it.readBytes(), Base64.NO_WRAP) }
}
