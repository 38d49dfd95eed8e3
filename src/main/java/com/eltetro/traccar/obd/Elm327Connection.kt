/*
 * Opens a Bluetooth RFCOMM socket to the device at one address and exchanges text commands with an
 * ELM327 over it. connect() must finish before command() is used, because command() needs the
 * socket that connect() stores. close() may be called from another thread at any time: it sets the
 * volatile flag and closes the socket, which makes the checks in connect() and the polling loop in
 * command() fail. command() writes the text followed by a carriage return, then reads characters
 * until the prompt arrives, the deadline passes or the size cap is reached.
 */
package com.eltetro.traccar.obd

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import android.os.SystemClock
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class Elm327Connection(private val adapter: BluetoothAdapter, private val address: String) {
    @Volatile private var socket: BluetoothSocket? = null
    @Volatile private var closed = false

    suspend fun connect() = coroutineScope {
        check(!closed)
        val opening = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
        socket = opening
        // close() may have run between creating the socket and storing it, so the flag is checked
        // again after storing it; either close() sees the socket or this branch sees the flag.
        if (closed) {
            opening.close()
            throw CancellationException()
        }
        // Closing the socket aborts a blocking connect() that takes too long.
        val watchdog = launch {
            delay(12_000)
            opening.close()
        }
        try {
            // The blocking connect runs on the IO dispatcher; if the watchdog closes the socket
            // first, this call throws.
            withContext(Dispatchers.IO) { opening.connect() }
        } finally {
            // Cancelling the watchdog stops it from closing a socket that is already connected
            // once the 12 seconds pass.
            watchdog.cancel()
        }
    }

    suspend fun command(text: String, timeoutMillis: Long = 3_000): String {
        currentCoroutineContext().ensureActive()
        check(!closed)
        val active = checkNotNull(socket)
        val input = active.inputStream
        val output = active.outputStream
        output.write("$text\r".toByteArray(Charsets.US_ASCII))
        output.flush()
        val deadline = SystemClock.elapsedRealtime() + timeoutMillis
        val response = StringBuilder()
        while (SystemClock.elapsedRealtime() < deadline) {
            currentCoroutineContext().ensureActive()
            check(!closed)
            // Polling available() instead of blocking in read() lets the loop notice cancellation,
            // close() and the deadline, checking about every 15 ms.
            if (input.available() == 0) {
                delay(15)
                continue
            }
            val value = input.read()
            // A negative value means the stream has ended.
            if (value < 0) error("OBD_DISCONNECTED")
            // The ELM327 prompt marks the end of a response.
            if (value == '>'.code) {
                return response.toString()
            }
            // More than 8,192 characters without a prompt throws instead of growing the buffer
            // without limit.
            if (response.length >= 8_192) {
                error("OBD_RESPONSE_TOO_LARGE")
            }
            response.append(value.toChar())
        }
        error("OBD_RESPONSE_TIMEOUT")
    }

    fun close() {
        // The flag is set before the socket is closed, so a running command() fails its next
        // check.
        closed = true
        try {
            socket?.close()
        } catch (_: Exception) {
        }
        socket = null
    }
}
