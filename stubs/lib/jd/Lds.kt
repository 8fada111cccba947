/* Stand-in for the ePassport library's LDS files and security infos, handing on to JMRTD. */
package jd

import java.io.InputStream
import java.math.BigInteger
import org.jmrtd.lds.LDSFile
import org.jmrtd.lds.LDSFileUtil

typealias SecurityInfo = org.jmrtd.lds.SecurityInfo
typealias SodFile = org.jmrtd.lds.SODFile

class PACEInfo(oid: String, version: Int, parameterId: BigInteger) : org.jmrtd.lds.PACEInfo(oid, version, parameterId) {
    fun getProtocolOID(): String = objectIdentifier

    companion object {
        fun mapIdToStandardizedDomainParameters(id: BigInteger) = toParameterSpec(id)
    }
}

/** EF.CardAccess, its PACE entries given as jd.PACEInfo. */
class CardAccessFile(inputStream: InputStream) : org.jmrtd.lds.CardAccessFile(inputStream) {
    override fun getSecurityInfos(): Collection<SecurityInfo> = super.getSecurityInfos().map {
        if (it is org.jmrtd.lds.PACEInfo) PACEInfo(it.objectIdentifier, it.version, it.parameterId) else it
    }
}

object LdsFileUtil {
    fun readFile(fid: Short, inputStream: InputStream): LDSFile = LDSFileUtil.getLDSFile(fid, inputStream)
    fun getDataGroupNumbers(comFile: kd.ComFile): MutableList<Int> = LDSFileUtil.getDataGroupNumbers(comFile)
}
