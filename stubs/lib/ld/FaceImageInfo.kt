/* Stand-in for the ePassport library's face image info: JMRTD's ISO 19794 one. */
package ld

typealias FaceImageInfo = org.jmrtd.lds.iso19794.FaceImageInfo
