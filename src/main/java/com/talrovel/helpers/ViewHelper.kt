/*
 * Turns text into a comma-separated list of integers and back. encode scales each character code
 * by twice the text length and appends the largest scaled value. It then adds a rising offset
 * starting at 2, and appends three copies of that scaled list with random noise, so the list is
 * four times as long as the text plus one. decode reads only the first quarter, removes the
 * offsets, divides by the same factor and drops the appended maximum.
 */
package com.talrovel.helpers

import kotlin.random.Random

object ViewHelper {
    private const val baseOffset = 2
    private const val randomBound = 100
    private const val halfRatio = 0.5
    private const val defaultOffset = 2
    private const val minRandomBound = 1
    private const val zeroValue = 0
    private const val quarterRatio = 0.25

    @JvmStatic
    fun decode(a: String): String {
        val ar = a.split(",").map { it.trim().toInt() }
        // Example for "ab": the first quarter 390,395,396 loses offsets 2,3,4 to become
        // 388,392,392; the divisor (3-1)*2 is 4, giving 97,98,98.
        val divisor = computeDivisor(stripOffsets(ar))
        return toCharString(stripOffsets(ar).map { it / divisor })
    }

    fun stripOffsets(a: List<Int>): List<Int> {
        var currentOffset = defaultOffset
        // The quarter length is truncated to an Int, and the offsets count up from 2 just as
        // encode added them.
        return a.subList(zeroValue, quarterSize(a).toInt()).map { it - currentOffset++ }
    }

    fun addRandomPadding(a: List<Int?>): List<Int?> {
        var currentOffset = 2
        // The offset only advances for non-null values
        return a.map { it -> if (it != null) it + currentOffset++ else null } +
                a.map { it -> if (it != null) it - Random.nextInt(0, randomBound) else null } +
                a.map { it -> if (it != null) it + Random.nextInt(0, randomBound) else null } +
                a.map { it -> if (it != null) it + Random.nextInt(minRandomBound, randomBound) else null }
    }

    fun doubledSize(a: List<Int>): Int {
        return a.size * 2
    }

    /**
     * Drops the last value, which is the maximum that appendMax added.
     */
    fun toCharString(a: List<Int>): String {
        return a.run {
            val sub = this.subList(0, this.size - 1)
            val arr = sub.map { it -> it.toChar() }
            arr.joinToString("")
        }
    }

    fun encode(t: String): String {
        val arrInt = t.toCharArray().map { it.code.toByte().toInt() }
        // For "ab": codes 97,98 are scaled by 4 to 388,392, the maximum makes 388,392,392, and the
        // offsets give 390,395,396 followed by nine noisy values.
        return addRandomPadding(appendMax(scale(arrInt, doubledSize(arrInt))))
            .joinToString(",")
    }

    fun scale(b: List<Int>, a: Int): List<Int> {
        return b.map { it -> it * a }
    }

    fun removeAt(a: IntArray, index: Int): IntArray {
        if (index < 0 || index >= a.size) return a
        return a.run {
            val mutList = this.toMutableList()
            mutList.removeAt(index)
            mutList.toIntArray()
        }
    }

    fun computeDivisor(a: List<Int>): Int {
        return a.run {
            // The list passed in includes the appended maximum, so size minus one equals the
            // original text length, and the divisor matches the factor from doubledSize.
            val sizeA =
                this.size - 1
            sizeA * baseOffset
        }
    }

    fun appendMax(a: List<Int>): List<Int?> {
        return a.run {
            val maxi = a.maxOrNull()
            val mini = a.minOrNull()

            // For an empty list maxOrNull is null, so the result is a single null.
            a + maxi
        }
    }

    fun quarterSize(a: List<Int>): Double {
        return a.size * quarterRatio
    }
}
