// Example: a peer's bytes received through RecvStream, over the in-memory stand-in of iroh's
// native library; prints what each call returns.
// Run: mvn -q compile exec:exec@recvstream
package computer.iroh

import kotlinx.coroutines.runBlocking

fun main() = runBlocking {
    recvStreamFromPeer("Hello from a peer over iroh!".encodeToByteArray()).use { stream ->
        println("id() = ${stream.id()}")
        println("read(5u) = \"${stream.read(5u).decodeToString()}\"")
        println("readExact(6u) = \"${stream.readExact(6u).decodeToString()}\"")
        println("readToEnd(1024u) = \"${stream.readToEnd(1024u).decodeToString()}\"")
        println("read(5u) at the end = ${stream.read(5u).size} bytes")
        println("bytesRead() = ${stream.bytesRead()}")
        println("receivedReset() = ${stream.receivedReset()}")
        stream.stop(0u)
        println("after stop(0u), read(5u) fails: ${runCatching { stream.read(5u) }.exceptionOrNull()}")
    }
    recvStreamFromPeer("cut short".encodeToByteArray(), resetCode = 42u).use { stream ->
        println("reset stream: read(1024u) = \"${stream.read(1024u).decodeToString()}\"")
        println("reset stream: read(1024u) then fails: ${runCatching { stream.read(1024u) }.exceptionOrNull()}")
        println("reset stream: receivedReset() = ${stream.receivedReset()}")
    }
}
