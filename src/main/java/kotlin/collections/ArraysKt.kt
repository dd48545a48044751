package kotlin.collections

import java.util.Arrays

fun <T> Array<out T>.copyInto(
    destination: Array<T>,
    destinationOffset: Int = 0,
    startIndex: Int = 0,
    endIndex: Int = size
) {
    // Copies endIndex - startIndex elements; start 2, end 5 copies 3. Bad ranges throw from
    // System.arraycopy.
    System.arraycopy(this, startIndex, destination, destinationOffset, endIndex - startIndex)
}

fun <T> Array<T>.asList(): List<T> {
    val asList = Arrays.asList(*this)
    return asList
}

fun <T> Array<T>.copyOfRange(fromIndex: Int, toIndex: Int): Array<T> {
    val size = size
    // Only toIndex above size gets this message; other bad ranges are left to Arrays.copyOfRange.
    if (toIndex > size) {
        StringBuilder().apply {
            append("toIndex (")
            append(toIndex)
            append(") is greater than size (")
            append(size)
            append(").")
            val message = toString()
            throw IndexOutOfBoundsException(message)
        }
    }
    val copyOfRange = Arrays.copyOfRange(this, fromIndex, toIndex)
    return copyOfRange
}

fun CharArray.copyInto(
    destination: CharArray,
    destinationOffset: Int,
    startIndex: Int,
    endIndex: Int
) {
    System.arraycopy(this, startIndex, destination, destinationOffset, endIndex - startIndex)
}

fun <T> Array<T>.fill(element: T, fromIndex: Int, toIndex: Int) {
    Arrays.fill(this, fromIndex, toIndex, element)
}

fun <T> Array<out T>.indexOf(element: T): Int {
    // Null is searched separately so equals is only ever called on element.
    if (element == null) {
        for (index in indices) {
            if (this[index] == null) {
                return index
            }
        }
    } else {
        for (index in indices) {
            if (element == this[index]) {
                return index
            }
        }
    }
    // -1 when absent, including for an empty array.
    return -1
}

fun IntArray.copyInto(
    destination: IntArray,
    destinationOffset: Int = 0,
    startIndex: Int = 0,
    endIndex: Int = size
) {
    System.arraycopy(this, startIndex, destination, destinationOffset, endIndex - startIndex)
}

fun LongArray.fill(
    element: Long,
    fromIndex: Int = 0,
    toIndex: Int = size
) {
    Arrays.fill(this, fromIndex, toIndex, element)
}
