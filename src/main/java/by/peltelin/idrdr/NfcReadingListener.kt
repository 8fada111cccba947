package by.peltelin.idrdr

/** Receives the progress of a reading; the calling app hands it in. */
interface NfcReadingListener {
    fun onReadingStarted()
    fun onEventMessageReceived(message: String)
    fun onProgressChanged(progress: Double)
}
