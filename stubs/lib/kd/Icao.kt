/* Stand-in for the ePassport library's ICAO data groups: JMRTD's. */
package kd

typealias ComFile = org.jmrtd.lds.icao.COMFile
typealias Dg1File = org.jmrtd.lds.icao.DG1File
typealias Dg2File = org.jmrtd.lds.icao.DG2File
typealias Dg14File = org.jmrtd.lds.icao.DG14File
typealias Dg15File = org.jmrtd.lds.icao.DG15File
typealias MRZInfo = org.jmrtd.lds.icao.MRZInfo
