// Stand-in for the parts of iroh's generated Kotlin bindings beside RecvStream (not served by any
// registry here): its interface and iroh's error type.
package computer.iroh

interface RecvStreamInterface {
    suspend fun bytesRead(): ULong
    suspend fun id(): String
    suspend fun read(sizeLimit: UInt): ByteArray
    suspend fun readExact(size: UInt): ByteArray
    suspend fun readToEnd(sizeLimit: UInt): ByteArray
    suspend fun receivedReset(): ULong?
    suspend fun stop(errorCode: ULong)
}

/** An error from iroh; the native side sends its message. */
class IrohException(message: String) : kotlin.Exception(message) {
    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<IrohException> {
        override fun lift(errorBuf: RustBuffer) = IrohException(FfiConverterString.lift(errorBuf))
    }
}
