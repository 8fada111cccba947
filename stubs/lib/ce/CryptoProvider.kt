/* Stand-in for the crypto provider: BouncyCastle's JCA provider. */
package ce

typealias CryptoProvider = org.bouncycastle.jce.provider.BouncyCastleProvider
