// Stand-in for the uniffi scaffolding of iroh's generated Kotlin bindings (not served by any
// registry here): only what RecvStream calls. Calls cross to UniffiLib, the in-memory stand-in of
// iroh's native library; results and errors come back as uniffi's are: a status code and a buffer.
package computer.iroh

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.resume

interface Disposable {
    fun destroy()
}

/** Selects the constructor that wraps a handle the native side gave out. */
object UniffiWithHandle

/** Selects the constructor of a fake object that has no native side. */
object NoHandle

interface UniffiCleaner {
    interface Cleanable {
        fun clean()
    }

    fun register(value: Any, cleanUpTask: Runnable): Cleanable
}

/** Runs the clean-up task once, when clean() is called or after the value becomes unreachable. */
internal class JavaLangRefCleaner : UniffiCleaner {
    private val cleaner = java.lang.ref.Cleaner.create()

    override fun register(value: Any, cleanUpTask: Runnable): UniffiCleaner.Cleanable {
        val cleanable = cleaner.register(value, cleanUpTask)
        return object : UniffiCleaner.Cleanable {
            override fun clean() = cleanable.clean()
        }
    }
}

/** Bytes handed between the bindings and the native side. */
class RustBuffer(val bytes: ByteArray)

class UniffiRustCallStatus {
    var code: Byte = CALL_SUCCESS
    var errorBuf = RustBuffer(ByteArray(0))

    companion object {
        const val CALL_SUCCESS: Byte = 0
        /** errorBuf holds the error that the call's error handler lifts. */
        const val CALL_ERROR: Byte = 1
        /** errorBuf holds a message: the native side failed unexpectedly. */
        const val CALL_UNEXPECTED_ERROR: Byte = 2
    }
}

class InternalException(message: String) : kotlin.Exception(message)

interface UniffiRustCallStatusErrorHandler<E> {
    fun lift(errorBuf: RustBuffer): E
}

/** For calls that declare no error: an error status is unexpected. */
object UniffiNullRustCallStatusErrorHandler : UniffiRustCallStatusErrorHandler<InternalException> {
    override fun lift(errorBuf: RustBuffer) = InternalException("Unexpected CALL_ERROR")
}

internal inline fun <U, E : kotlin.Exception> uniffiRustCallWithError(
    errorHandler: UniffiRustCallStatusErrorHandler<E>,
    callback: (UniffiRustCallStatus) -> U,
): U {
    val status = UniffiRustCallStatus()
    val result = callback(status)
    // Any code but 0 or 1 throws InternalException with errorBuf's text, even when it is empty;
    // uniffi's generated bindings use a fixed Rust panic message in that case.
    when (status.code) {
        UniffiRustCallStatus.CALL_SUCCESS -> return result
        UniffiRustCallStatus.CALL_ERROR -> throw errorHandler.lift(status.errorBuf)
        else -> throw InternalException(FfiConverterString.lift(status.errorBuf))
    }
}

internal inline fun <U> uniffiRustCall(callback: (UniffiRustCallStatus) -> U): U =
    uniffiRustCallWithError(UniffiNullRustCallStatusErrorHandler, callback)

/** How the native side wakes a poll: the data it was given and a poll result. */
fun interface UniffiRustFutureContinuationCallback {
    fun callback(data: Long, pollResult: Byte)
}

internal const val UNIFFI_RUST_FUTURE_POLL_READY: Byte = 0

private val waitingPolls = ConcurrentHashMap<Long, CancellableContinuation<Byte>>()
private val nextPoll = AtomicLong()
private val wakePoll = UniffiRustFutureContinuationCallback { data, pollResult ->
    waitingPolls.remove(data)?.resume(pollResult)
}

/** Polls the native future until it is ready, then completes it, lifts the result and frees it. */
internal suspend fun <F, T, E : kotlin.Exception> uniffiRustCallAsync(
    rustFuture: Long,
    pollFunc: (Long, UniffiRustFutureContinuationCallback, Long) -> Unit,
    completeFunc: (Long, UniffiRustCallStatus) -> F,
    freeFunc: (Long) -> Unit,
    liftFunc: (F) -> T,
    errorHandler: UniffiRustCallStatusErrorHandler<E>,
): T {
    try {
        do {
            val pollResult = suspendCancellableCoroutine<Byte> { continuation ->
                val data = nextPoll.incrementAndGet()
                waitingPolls[data] = continuation
                pollFunc(rustFuture, wakePoll, data)
            }
        } while (pollResult != UNIFFI_RUST_FUTURE_POLL_READY)
        return liftFunc(uniffiRustCallWithError(errorHandler) { status -> completeFunc(rustFuture, status) })
    } finally {
        freeFunc(rustFuture)
    }
}

object FfiConverterULong {
    fun lift(value: Long): ULong = value.toULong()
    fun lower(value: ULong): Long = value.toLong()
}

object FfiConverterUInt {
    fun lower(value: UInt): Int = value.toInt()
}

/** A string is its UTF-8 bytes. */
object FfiConverterString {
    /**
     * Decodes the array as it is, whereas uniffi's RustBuffer is native memory that the lift reads
     * and then frees.
     */
    fun lift(buf: RustBuffer): String = buf.bytes.decodeToString()
    fun lower(value: String) = RustBuffer(value.encodeToByteArray())
}

/** Bytes are an i32 length, then the bytes. */
object FfiConverterByteArray {
    fun lift(buf: RustBuffer): ByteArray {
        val data = ByteBuffer.wrap(buf.bytes)
        return ByteArray(data.getInt()).also { data.get(it) }
    }

    fun lower(value: ByteArray) = RustBuffer(ByteBuffer.allocate(4 + value.size).putInt(value.size).put(value).array())
}

/** An optional is a byte, 0 for null or 1 for a value, then the value: an i64. */
object FfiConverterOptionalULong {
    fun lift(buf: RustBuffer): ULong? {
        val data = ByteBuffer.wrap(buf.bytes)
        return if (data.get() == 0.toByte()) null else data.getLong().toULong()
    }

    fun lower(value: ULong?) = RustBuffer(
        if (value == null) byteArrayOf(0) else ByteBuffer.allocate(9).put(1).putLong(value.toLong()).array(),
    )
}
