/*
 * Exposes a native receive-stream object to Kotlin as suspend functions, with reference counting
 * that controls when the native object is freed. Every method calls callWithHandle, which
 * increments callCounter, obtains a fresh handle from uniffiCloneHandle, and starts the native
 * call. The future that call returns goes to uniffiRustCallAsync along with the poll, complete and
 * free functions for its return type, a lift converter and an error handler. callCounter starts at
 * 1 for the object's own reference; destroy releases that reference once, and whichever decrement
 * reaches zero runs the registered clean action, which frees the native object.
 */
package computer.iroh

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

open class RecvStream : Disposable, AutoCloseable, RecvStreamInterface
{

    @Suppress("UNUSED_PARAMETER")
    constructor(withHandle: UniffiWithHandle, handle: Long) {
        // The clean action is given only the handle value, so the registration does not keep this
        // object reachable.
        this.handle = handle
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    /**
     * This constructor can be used to instantiate a fake object. Any
     * attempt to actually use an object constructed this way will fail as there is no
     * connected Rust object.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(noHandle: NoHandle) {
        // A handle of 0 marks an object with no native counterpart: uniffiCloneHandle throws on it
        // and the clean action returns without freeing anything.
        this.handle = 0
        this.cleanable = null
    }

    protected val handle: Long
    protected val cleanable: UniffiCleaner.Cleanable?

    private val wasDestroyed: AtomicBoolean = AtomicBoolean(false)
    // Counts the object's own reference plus one per call in progress. Example: two concurrent
    // calls raise it to 3, destroy drops it to 2, and when both calls finish it reaches 0 and
    // clean runs.
    private val callCounter: AtomicLong = AtomicLong(1)

    // A call that is still running keeps the count above zero, so it is the decrement in that
    // call's finally block that frees the handle.
    override fun destroy() {
        // Only allow a single call to this method.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    // Repeated or concurrent close calls are harmless because destroy's compareAndSet lets only
    // the first one decrement.
    @Synchronized
    override fun close() {
        this.destroy()
    }

    // Holds a count for the duration of block, so the handle cannot be freed while block clones it
    // and starts the native call.
    internal inline fun <R> callWithHandle(block: (handle: Long) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            val c = this.callCounter.get()
            // Zero means destroy has run and every call has finished, so the handle may already be
            // freed and must not be cloned.
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            // Refuses to increment at Long.MAX_VALUE, because the increment would wrap to a
            // negative count.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the handle being freed concurrently.
        try {
            // Block receives a new handle from uniffiCloneHandle rather than the stored one; the
            // count is released as soon as block returns the native future, not when that future
            // completes.
            return block(this.uniffiCloneHandle())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                // Reaches zero only if destroy ran while this call held its count.
                cleanable?.clean()
            }
        }
    }

    // Use a static inner class instead of a closure so as not to accidentally
    // capture `this` as part of the cleanable's action.
    private class UniffiCleanAction(private val handle: Long) : Runnable {
        override fun run() {
            if (handle == 0L) {
                // A handle of 0 means there is no Rust object to free.
                return
            }
            uniffiRustCall { status ->
                UniffiLib.uniffi_iroh_ffi_fn_free_recvstream(handle, status)
            }
        }
    }

    // Asks the native side to clone the handle and returns the new value; throws InternalException
    // on a NoHandle object instead of passing 0 across.
    fun uniffiCloneHandle(): Long {
        if (handle == 0L) {
            throw InternalException("uniffiCloneHandle() called on NoHandle object")
        }
        return uniffiRustCall { status ->
            UniffiLib.uniffi_iroh_ffi_fn_clone_recvstream(handle, status)
        }
    }

    
    // The native call returns a future that is driven with the u64 poll, complete and free
    // functions, and the raw value is lifted to ULong.
    @Throws(IrohException::class)
    override suspend fun `bytesRead`(): ULong {
        return uniffiRustCallAsync(
            callWithHandle { uniffiHandle ->
                UniffiLib.uniffi_iroh_ffi_fn_method_recvstream_bytes_read(
                    uniffiHandle,
                )
            },
            { future, callback, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_poll_u64(future, callback, continuation) },
            { future, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_complete_u64(future, continuation) },
            { future -> UniffiLib.ffi_iroh_ffi_rust_future_free_u64(future) },
            // lift function
            { FfiConverterULong.lift(it) },
            // Error handler
            IrohException.ErrorHandler,
        )
    }
    
    // Uses UniffiNullRustCallStatusErrorHandler because this method declares no IrohException; its
    // result buffer is lifted to a String.
    override suspend fun `id`(): String {
        return uniffiRustCallAsync(
            callWithHandle { uniffiHandle ->
                UniffiLib.uniffi_iroh_ffi_fn_method_recvstream_id(
                    uniffiHandle,
                )
            },
            { future, callback, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_poll_rust_buffer(future, callback, continuation) },
            { future, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.ffi_iroh_ffi_rust_future_free_rust_buffer(future) },
            // lift function
            { FfiConverterString.lift(it) },
            // Error handler
            UniffiNullRustCallStatusErrorHandler,
        )
    }
    
    // sizeLimit is lowered through FfiConverterUInt; the returned buffer is lifted to a ByteArray,
    // and native failures surface as IrohException.
    @Throws(IrohException::class)
    override suspend fun `read`(`sizeLimit`: UInt): ByteArray {
        return uniffiRustCallAsync(
            callWithHandle { uniffiHandle ->
                UniffiLib.uniffi_iroh_ffi_fn_method_recvstream_read(
                    uniffiHandle,
                    FfiConverterUInt.lower(`sizeLimit`),
                )
            },
            { future, callback, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_poll_rust_buffer(future, callback, continuation) },
            { future, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.ffi_iroh_ffi_rust_future_free_rust_buffer(future) },
            // lift function
            { FfiConverterByteArray.lift(it) },
            // Error handler
            IrohException.ErrorHandler,
        )
    }
    
    // Same flow as read, with size lowered as the requested byte count.
    @Throws(IrohException::class)
    override suspend fun `readExact`(`size`: UInt): ByteArray {
        return uniffiRustCallAsync(
            callWithHandle { uniffiHandle ->
                UniffiLib.uniffi_iroh_ffi_fn_method_recvstream_read_exact(
                    uniffiHandle,
                    FfiConverterUInt.lower(`size`),
                )
            },
            { future, callback, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_poll_rust_buffer(future, callback, continuation) },
            { future, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.ffi_iroh_ffi_rust_future_free_rust_buffer(future) },
            // lift function
            { FfiConverterByteArray.lift(it) },
            // Error handler
            IrohException.ErrorHandler,
        )
    }
    
    // Same flow as read; sizeLimit is passed to the native read_to_end call.
    @Throws(IrohException::class)
    override suspend fun `readToEnd`(`sizeLimit`: UInt): ByteArray {
        return uniffiRustCallAsync(
            callWithHandle { uniffiHandle ->
                UniffiLib.uniffi_iroh_ffi_fn_method_recvstream_read_to_end(
                    uniffiHandle,
                    FfiConverterUInt.lower(`sizeLimit`),
                )
            },
            { future, callback, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_poll_rust_buffer(future, callback, continuation) },
            { future, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.ffi_iroh_ffi_rust_future_free_rust_buffer(future) },
            // lift function
            { FfiConverterByteArray.lift(it) },
            // Error handler
            IrohException.ErrorHandler,
        )
    }
    
    // The buffer is lifted with FfiConverterOptionalULong, so the result may be null.
    @Throws(IrohException::class)
    override suspend fun `receivedReset`(): ULong? {
        return uniffiRustCallAsync(
            callWithHandle { uniffiHandle ->
                UniffiLib.uniffi_iroh_ffi_fn_method_recvstream_received_reset(
                    uniffiHandle,
                )
            },
            { future, callback, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_poll_rust_buffer(future, callback, continuation) },
            { future, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.ffi_iroh_ffi_rust_future_free_rust_buffer(future) },
            // lift function
            { FfiConverterOptionalULong.lift(it) },
            // Error handler
            IrohException.ErrorHandler,
        )
    }
    
    // Uses the void future functions, and the lift function yields Unit, so callers get completion
    // or an IrohException and no value.
    @Throws(IrohException::class)
    override suspend fun `stop`(`errorCode`: ULong)
         {
        return uniffiRustCallAsync(
            callWithHandle { uniffiHandle ->
                UniffiLib.uniffi_iroh_ffi_fn_method_recvstream_stop(
                    uniffiHandle,
                    FfiConverterULong.lower(`errorCode`),
                )
            },
            { future, callback, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_poll_void(future, callback, continuation) },
            { future, continuation -> UniffiLib.ffi_iroh_ffi_rust_future_complete_void(future, continuation) },
            { future -> UniffiLib.ffi_iroh_ffi_rust_future_free_void(future) },
            // lift function
            { Unit },
            // Error handler
            IrohException.ErrorHandler,
        )
    }
    

    
    companion object
    
}
