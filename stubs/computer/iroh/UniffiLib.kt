// Stand-in for iroh's native library (not served by any registry here): the functions RecvStream
// calls, done in memory. A handle table holds the receive streams; each method call gets a cloned
// handle, which it releases, and returns a future that does the stream's work when polled.
// recvStreamFromPeer is the sending peer's side: the bytes it sends, then a finish or a reset.
package computer.iroh

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/** The sending peer's side: a stream that delivers these bytes, then finishes, or is reset with resetCode. */
fun recvStreamFromPeer(bytes: ByteArray, resetCode: ULong? = null): RecvStream =
    RecvStream(UniffiWithHandle, UniffiLib.open(NativeRecvStream(bytes.copyOf(), resetCode)))

/** An error that iroh reports to the caller. */
internal class NativeError(message: String) : Exception(message)

/** A receive stream on the native side: the bytes its peer sent and how far they are read. */
internal class NativeRecvStream(private val data: ByteArray, val resetCode: ULong?) {
    val id = "client unidirectional stream ${streamIndex.getAndIncrement()}"
    private var position = 0
    private var stopped = false

    val bytesRead: Long
        @Synchronized get() = position.toLong()

    @Synchronized
    fun read(sizeLimit: Int): ByteArray = take(minOf(sizeLimit, remaining()))

    @Synchronized
    fun readExact(size: Int): ByteArray {
        val left = remaining()
        if (left < size) throw NativeError("stream finished early: $left of $size bytes left")
        return take(size)
    }

    /** Fails on a reset stream, which never reaches its end. */
    @Synchronized
    fun readToEnd(sizeLimit: Int): ByteArray {
        val left = remaining()
        if (resetCode != null) throw resetError()
        if (left > sizeLimit) throw NativeError("stream too long: $left bytes left, limit $sizeLimit")
        return take(left)
    }

    @Synchronized
    fun stop() {
        if (stopped) throw NativeError("closed stream")
        stopped = true
    }

    private fun remaining(): Int {
        if (stopped) throw NativeError("closed stream")
        if (position == data.size && resetCode != null) throw resetError()
        return data.size - position
    }

    private fun resetError() = NativeError("stream reset by peer: error code $resetCode")

    private fun take(count: Int): ByteArray = data.copyOfRange(position, position + count).also { position += count }

    private companion object {
        val streamIndex = AtomicLong()
    }
}

/** A call's work, done on its first poll. */
private class NativeFuture(private val work: () -> Any) {
    var outcome: Result<Any>? = null

    @Synchronized
    fun poll() {
        if (outcome == null) outcome = runCatching(work)
    }
}

object UniffiLib {
    val CLEANER: UniffiCleaner = JavaLangRefCleaner()

    private val nextHandle = AtomicLong()
    private val streams = ConcurrentHashMap<Long, NativeRecvStream>()
    private val futures = ConcurrentHashMap<Long, NativeFuture>()

    internal fun open(stream: NativeRecvStream): Long = nextHandle.incrementAndGet().also { streams[it] = stream }

    private fun unexpected(status: UniffiRustCallStatus, message: String) {
        status.code = UniffiRustCallStatus.CALL_UNEXPECTED_ERROR
        status.errorBuf = FfiConverterString.lower(message)
    }

    fun uniffi_iroh_ffi_fn_clone_recvstream(handle: Long, status: UniffiRustCallStatus): Long {
        val stream = streams[handle] ?: return 0L.also { unexpected(status, "clone of unknown handle $handle") }
        return open(stream)
    }

    fun uniffi_iroh_ffi_fn_free_recvstream(handle: Long, status: UniffiRustCallStatus) {
        if (streams.remove(handle) == null) unexpected(status, "free of unknown handle $handle")
    }

    /** Takes over the cloned handle of a method call and returns the future of its work. */
    private fun call(handle: Long, work: (NativeRecvStream) -> Any): Long {
        val stream = streams.remove(handle)
        val future = nextHandle.incrementAndGet()
        futures[future] = NativeFuture { work(stream ?: throw IllegalStateException("method call on unknown handle $handle")) }
        return future
    }

    fun uniffi_iroh_ffi_fn_method_recvstream_bytes_read(handle: Long): Long = call(handle) { it.bytesRead }

    fun uniffi_iroh_ffi_fn_method_recvstream_id(handle: Long): Long = call(handle) { FfiConverterString.lower(it.id) }

    fun uniffi_iroh_ffi_fn_method_recvstream_read(handle: Long, sizeLimit: Int): Long =
        call(handle) { FfiConverterByteArray.lower(it.read(sizeLimit)) }

    fun uniffi_iroh_ffi_fn_method_recvstream_read_exact(handle: Long, size: Int): Long =
        call(handle) { FfiConverterByteArray.lower(it.readExact(size)) }

    fun uniffi_iroh_ffi_fn_method_recvstream_read_to_end(handle: Long, sizeLimit: Int): Long =
        call(handle) { FfiConverterByteArray.lower(it.readToEnd(sizeLimit)) }

    fun uniffi_iroh_ffi_fn_method_recvstream_received_reset(handle: Long): Long =
        call(handle) { FfiConverterOptionalULong.lower(it.resetCode) }

    /**
     * errorCode is ignored here; iroh sends it to the peer as the reason for the stop.
     */
    fun uniffi_iroh_ffi_fn_method_recvstream_stop(handle: Long, errorCode: Long): Long = call(handle) { it.stop() }

    /** The work is done at once, so every poll answers ready. */
    private fun poll(future: Long, callback: UniffiRustFutureContinuationCallback, data: Long) {
        futures.getValue(future).poll()
        // Every poll here finds the work done and answers ready, whereas a future in the real
        // library can answer that it is still pending and wake the caller later.
        callback.callback(data, UNIFFI_RUST_FUTURE_POLL_READY)
    }

    /** The result, or null with the error in the status: CALL_ERROR for iroh's errors. */
    private fun complete(future: Long, status: UniffiRustCallStatus): Any? =
        futures.getValue(future).outcome!!.getOrElse { error ->
            if (error is NativeError) {
                status.code = UniffiRustCallStatus.CALL_ERROR
                status.errorBuf = FfiConverterString.lower(error.message!!)
            } else {
                unexpected(status, error.toString())
            }
            null
        }

    fun ffi_iroh_ffi_rust_future_poll_u64(future: Long, callback: UniffiRustFutureContinuationCallback, data: Long) = poll(future, callback, data)
    fun ffi_iroh_ffi_rust_future_complete_u64(future: Long, status: UniffiRustCallStatus): Long = complete(future, status) as Long? ?: 0L
    fun ffi_iroh_ffi_rust_future_free_u64(future: Long) { futures.remove(future) }

    fun ffi_iroh_ffi_rust_future_poll_rust_buffer(future: Long, callback: UniffiRustFutureContinuationCallback, data: Long) = poll(future, callback, data)
    fun ffi_iroh_ffi_rust_future_complete_rust_buffer(future: Long, status: UniffiRustCallStatus): RustBuffer =
        complete(future, status) as RustBuffer? ?: RustBuffer(ByteArray(0))
    fun ffi_iroh_ffi_rust_future_free_rust_buffer(future: Long) { futures.remove(future) }

    fun ffi_iroh_ffi_rust_future_poll_void(future: Long, callback: UniffiRustFutureContinuationCallback, data: Long) = poll(future, callback, data)
    fun ffi_iroh_ffi_rust_future_complete_void(future: Long, status: UniffiRustCallStatus) { complete(future, status) }
    fun ffi_iroh_ffi_rust_future_free_void(future: Long) { futures.remove(future) }
}
