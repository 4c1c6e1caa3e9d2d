/*
 * Builds print job ids from a seconds-since-epoch timestamp taken once per instance, either padded
 * with random symbols or cut down to the requested length. The secondary constructors default to
 * alphanumeric symbols and SecureRandom.
 */
package com.fenletor.common.printer

import java.security.SecureRandom
import java.util.Random

class RandomPrintJobId(val length: Int, val random: Random, val symbols: String) {
    /**
     * The timestamp is taken at construction, so every id from one instance starts with the same
     * timestamp; epoch seconds currently have ten digits.
     */
    private val TIMESTAMP = (System.currentTimeMillis() / 1000).toString()

    companion object {
        val upper = ('A'..'Z').toList().joinToString(separator = "")
        val lower = upper.lowercase()
        val digits = ('0'..'9').toList().joinToString(separator = "")
        val alphanum: String = upper + lower + digits
    }

    private val symbolCharArray: CharArray

    private var buf: CharArray

    /**
     * A length below 1 or fewer than two symbols throws IllegalArgumentException.
     */
    init {
        require(length >= 1)
        require(symbols.length >= 2)
        this.symbolCharArray = symbols.toCharArray()
        this.buf = CharArray(length)
    }

    constructor(length: Int, random: Random) : this(length, random, alphanum)
    constructor(length: Int) : this(length, SecureRandom())

    fun getId(): String {
        // With a 10-digit timestamp, length 16 gives the timestamp plus 6 random symbols, length
        // 10 gives the timestamp alone, and length 4 gives its last four digits reversed.
        if (length > TIMESTAMP.length) {
            // reset buf
            buf = CharArray(length - TIMESTAMP.length)
            for (idx in buf.indices) {
                buf[idx] = symbolCharArray[random.nextInt(symbolCharArray.size)]
            }
            return TIMESTAMP + String(buf)
        } else if (length == TIMESTAMP.length) {
            return TIMESTAMP
        } else {
            // shorter than the timestamp: reversed timestamp cut to length
            val arr = TIMESTAMP.toCharArray()
            arr.reverse()
            return arr.joinToString("").substring(0, length)
        }
    }


}
