/* Stand-in for the library's byte stream: Java's ByteArrayOutputStream. */
package fd

typealias ByteArrayStream = java.io.ByteArrayOutputStream
