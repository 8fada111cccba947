package by.peltelin.idrdr

/** What readCard returns: the files in Base64, the holder's data and the transport's capabilities. */
class Card(val cardBase64: CardBase64, val user: User, val maxTransceiveLength: String, val isExtendedLengthApduSupported: String)

/** The document's files in Base64; a file that was not read stays null. */
class CardBase64 {
    var EF_COM: String? = null
    var EF_SOD: String? = null
    var EF_CARDACCESS: String? = null
    var DG1: String? = null
    var DG2: String? = null
    var DG3: String? = null
    var DG4: String? = null
    var DG5: String? = null
    var DG6: String? = null
    var DG7: String? = null
    var DG8: String? = null
    var DG9: String? = null
    var DG10: String? = null
    var DG11: String? = null
    var DG12: String? = null
    var DG13: String? = null
    var DG14: String? = null
    var DG15: String? = null
    var DG16: String? = null
}

/** The holder's data from DG1's MRZ and the DG2 face as PNG Base64. */
class User {
    var firstName: String? = null
    var lastName: String? = null
    var dateOfBirth: String? = null
    var dateOfExpiry: String? = null
    var documentNumber: String? = null
    var personalNumber: String? = null
    var gender: String? = null
    var issuingState: String? = null
    var nationality: String? = null
    var imageBase64: String? = null
}
