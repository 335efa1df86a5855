/*
 * Turns a character stream of one-letter drawing commands into Glyph objects appended to the
 * caller's list. 'B' opens a Path, 'S' sets the Paint, 'M', 'L' and 'C' add segments from packed
 * hex coordinates, and 'F' turns the path into a Glyph and records it in a table. 'G' adds another
 * Glyph that reuses a recorded path at an offset. The running counter inc grows by the characters
 * each command consumes; it keys the path table and appears in parse errors. readSizeInformation
 * and parseOffSetAndSize decode the arguments of 'G'.
 */
package com.velrotor.hybrid.spread

import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.util.Log
import android.util.SparseArray
import java.io.IOException
import java.io.Reader

@Suppress("MemberVisibilityCanBePrivate")
object PageParser {

    private const val TAG = "PageParser"

    private const val PRECISION = 16.0f
    private const val RADIX = 16
    private const val HIGH = 0xFFFF
    private const val OFFSET_X = 2
    private const val OFFSET_Y = 3

    private const val COLOR_SIZE = 6
    const val PRE_SCALE_FACTOR = 0.0625f
    const val SIZE_ARRAY = 4
    private const val BYTE_SIZE = 8
    const val CHAR_BUFFER_SIZE = 30

    private const val SIZE_DELIMITER = '#'
    private const val SIZE_END_DELIMITER = '!'
    /**
     * Reader.read() returns -1 at the end of input, and (-1).toChar() is this character, so the
     * main loop and readSizeInformation stop on it.
     */
    private const val END_OF_STREAM = '\uFFFF'

    @Suppress("BooleanLiteralArgument")
    @JvmStatic
    @Throws(IOException::class)
    fun parseContent(reader: Reader, rects: MutableList<Glyph>, initialInc: Int) {
        // Maps the counter value at each path's 'B' to that path, so a later 'G' can refer to the
        // path by that number.
        val table = SparseArray<Path>(500)
        var inc = initialInc + 1
        val charArrayColorStr = CharArray(COLOR_SIZE)
        val charArray = CharArray(BYTE_SIZE)
        val chars = CharArray(CHAR_BUFFER_SIZE)
        val sizeAndOffSet = IntArray(SIZE_ARRAY)
        var path: Path? = null
        var paint: Paint? = null
        var startPathIndex = 0
        var firstChar: Char = reader.read().toChar()
        while (firstChar != END_OF_STREAM) {
            when (firstChar) {
                'B' -> {
                    startPathIndex = inc++
                    path = Path()
                }
                'F' -> {
                    table.put(startPathIndex, path)
                    // A 'B' and an 'S' must both come before the first 'F', or the !! throws
                    // NullPointerException. The same Paint is shared by every glyph until the next
                    // 'S'.
                    rects.add(Glyph(path!!, paint!!))
                    ++inc
                }
                'S' -> {
                    reader.read(charArrayColorStr)
                    paint = Paint(Paint.ANTI_ALIAS_FLAG)
                    // The '#' prefix makes parseColor read the six characters as RRGGBB; a
                    // malformed value makes it throw IllegalArgumentException. The counter grows
                    // by 1 letter + 6 digits = 7.
                    paint.color = Color.parseColor("#${String(charArrayColorStr)}")
                    //We read the entire String from stream:
                    inc += 7
                }
                'M' -> {
                    reader.read(charArray)
                    // Eight hex digits pack x in the high 16 bits and y in the low 16, so
                    // "00100020" gives x = 16, y = 32. toInt must fit a signed Int, so a first
                    // digit above 7 throws NumberFormatException.
                    val moveTo = String(charArray).toInt(RADIX)
                    val moveToX = moveTo shr BYTE_SIZE * 2
                    val moveToY = moveTo and HIGH
                    path!!.moveTo(moveToX.toFloat(), moveToY.toFloat())
                    //We read the entire String from stream:
                    inc += BYTE_SIZE + 1
                }
                'L' -> {
                    reader.read(charArray)
                    val lineTo = String(charArray).toInt(RADIX)
                    val lineToX = lineTo shr BYTE_SIZE * 2
                    val lineToY = lineTo and HIGH
                    path!!.lineTo(lineToX.toFloat(), lineToY.toFloat())
                    //We read the entire String from stream:
                    inc += BYTE_SIZE + 1
                }
                'C' -> {
                    reader.read(charArray)
                    // Three packed points are read in order: first control point, second control
                    // point, end point. The counter grows by 1 + 3 × 8 = 25.
                    val curveTo = String(charArray).toInt(RADIX)
                    val curveToX1 = curveTo shr BYTE_SIZE * 2
                    val curveToY1 = curveTo and HIGH

                    reader.read(charArray)
                    val curveToX2 = String(charArray).toInt(RADIX)
                    val curveToX2Final = curveToX2 shr BYTE_SIZE * 2
                    val curveToY2 = curveToX2 and HIGH

                    reader.read(charArray)
                    val curveToX3 = String(charArray).toInt(RADIX)
                    val curveToX3Final = curveToX3 shr BYTE_SIZE * 2
                    val curveToY3 = curveToX3 and HIGH
                    path!!.cubicTo(
                        curveToX1.toFloat(), curveToY1.toFloat(),
                        curveToX2Final.toFloat(), curveToY2.toFloat(),
                        curveToX3Final.toFloat(), curveToY3.toFloat(),
                    )
                    ////We read the entire String from stream:
                    inc += (BYTE_SIZE) * 3 + 1
                }
                'G' -> {
                    // For input like "70#0#12#34!" this returns "70#0#12#34": key 70 and offset
                    // (12, 34). The second value is not read here.
                    val sizeInformationString = readSizeInformation(reader, chars)
                    parseOffSetAndSize(sizeAndOffSet, sizeInformationString)
                    // The key must equal the counter of an earlier 'B' whose 'F' has already run;
                    // otherwise get returns null and the !! below throws.
                    val glyphPath = table.get(sizeAndOffSet[0])
                    val offset = PointF(sizeAndOffSet[2].toFloat(), sizeAndOffSet[OFFSET_Y].toFloat())
                    rects.add(Glyph(glyphPath!!, offset, paint!!))
                    // Adds the argument length plus the 'G' and the consumed '!'; for "70#0#12#34"
                    // that is 10 + 2 = 12.
                    inc+=sizeInformationString.length+2
                }
                //Unhandled characters
                else -> throw IOException("""Error parsing content read '$firstChar', at byte $inc""")
            }
            firstChar = reader.read().toChar()
        }
    }

    /**
     * Splits a '#'-separated string into outputArray[0..3], and fewer than three separators raise
     * IOException. A field that is not an integer is only logged, and its slot keeps its old
     * value; in parseContent that is the previous 'G' value, because the array is reused.
     */
    @Throws(IOException::class)
    @JvmStatic
    fun parseOffSetAndSize(outputArray: IntArray, sizeInformationString: String?) {
        if (sizeInformationString == null) {
            throw IOException("Size information string is null")
        }
        var start = 0
        var holeStart = 0
        var index = 0
        // apply stores the found position in holeStart while the result is compared with -1.
        while (sizeInformationString.indexOf(SIZE_DELIMITER, start).apply { holeStart = this }
            != -1) {
            val substring = sizeInformationString.substring(start, holeStart)
            try {
                outputArray[index] = substring.toInt()

            } catch (exception : NumberFormatException) {
                //Invalid format in the content will be safely ignored
                Log.w(TAG, "Unable to parse number: $substring")
            }
            index ++
            start = holeStart + 1
        }
        if (index != 3) {
            throw IOException("Size information string is to short")
        }
        val substring = sizeInformationString.substring(start, sizeInformationString.length)
        try {
            outputArray[index] = substring.toInt()

        } catch (exception : NumberFormatException) {
            Log.w(TAG, "Unable to parse number: $substring")
            //Invalid format in the content will be safely ignored
        }
    }


    /**
     * Copies characters until '!' or end of stream and returns those before the terminator, which
     * is consumed. If no terminator appears within chars.size characters, it throws IOException.
     */
    @Throws(IOException::class)
    @JvmStatic
    fun readSizeInformation(reader: Reader, chars: CharArray): String {
        var index = 0
        while (chars.size > index) {
            val char = reader.read().toChar()
            chars[index] = char
            if (char == SIZE_END_DELIMITER || char == END_OF_STREAM) {
                break
            }
            index++
        }

        if (chars.size <= index) {
            throw IOException("Error reading size information")
        }

        return String(chars,0, index)
    }

}
