/*
 * Exercises RecvStream's reads, reset, stop and close against recvStreamFromPeer, which builds a
 * stream that receives the given text, optionally followed by a reset code.
 */
package computer.iroh

import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** RecvStream over the in-memory stand-in of iroh's native side, fed by a peer's bytes. */
class RecvStreamTest {
    private fun peer(text: String, resetCode: ULong? = null) = recvStreamFromPeer(text.encodeToByteArray(), resetCode)

    @Test
    fun receivesPeerBytes() = runBlocking<Unit> {
        peer("hello, iroh peer").use { stream ->
            assertTrue(stream.id().startsWith("client unidirectional stream "))
            assertEquals("hello", stream.read(5u).decodeToString())
            assertEquals(", iroh", stream.readExact(6u).decodeToString())
            // 5 + 6 bytes have been read so far, and all 16 after readToEnd.
            assertEquals(11uL, stream.bytesRead())
            assertEquals(" peer", stream.readToEnd(100u).decodeToString())
            // At the end, read returns an empty array instead of throwing.
            assertArrayEquals(ByteArray(0), stream.read(4u))
            assertEquals(16uL, stream.bytesRead())
            assertNull(stream.receivedReset())
        }
        peer("cut").use { stream ->
            assertEquals("cut", stream.read(10u).decodeToString())
        }
        peer("cut", resetCode = 7u).use { stream ->
            assertEquals(7uL, stream.receivedReset())
            // Data sent before the reset is still delivered; only the read after it fails with the
            // code.
            assertEquals("cut", stream.read(10u).decodeToString())
            // assertThrows takes a plain lambda, so the suspend call runs in its own runBlocking.
            assertTrue(assertThrows<IrohException> { runBlocking { stream.read(10u) } }.message!!.contains("reset by peer: error code 7"))
        }
    }

    @Test
    fun readExactAndReadToEndRefuseWhatDoesNotFit() = runBlocking<Unit> {
        peer("four").use { stream ->
            assertTrue(assertThrows<IrohException> { runBlocking { stream.readExact(5u) } }.message!!.contains("finished early"))
            assertTrue(assertThrows<IrohException> { runBlocking { stream.readToEnd(3u) } }.message!!.contains("too long"))
            // The failed calls above consumed nothing, so all four bytes are still there.
            assertEquals("four", stream.readToEnd(4u).decodeToString())
        }
    }

    @Test
    fun stopEndsReading() = runBlocking<Unit> {
        peer("data").use { stream ->
            stream.stop(0u)
            assertThrows<IrohException> { runBlocking { stream.read(1u) } }
            assertThrows<IrohException> { runBlocking { stream.stop(0u) } }
        }
    }

    @Test
    fun closedStreamRefusesCallsAndDestroyTwiceIsHarmless() {
        val stream = peer("data")
        stream.close()
        assertThrows<IllegalStateException> { runBlocking { stream.id() } }
        // destroy after close must not throw, and calls still fail afterwards.
        stream.destroy()
        assertThrows<IllegalStateException> { runBlocking { stream.bytesRead() } }
    }

    @Test
    fun noHandleObjectFails() {
        // NoHandle builds a RecvStream with no native side, whose calls fail with
        // InternalException rather than IrohException.
        assertThrows<InternalException> { runBlocking { RecvStream(NoHandle).read(1u) } }
    }
}
