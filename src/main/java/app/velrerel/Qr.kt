/*
 * Encodes a string as a QR symbol of versions 1 to 10 at level M and returns it as a square grid
 * of dark (true) modules indexed [y][x]. encode turns the UTF-8 bytes into a padded bit stream and
 * lets interleave split it into blocks and append Reed–Solomon bytes. It then builds the matrix:
 * function patterns are drawn first and marked in isFunc, so the zigzag placement, apply and the
 * mask search skip them. The four tables are indexed by version minus one.
 */
package app.velrerel

/** Malý QR kodér (byte mode, error-correction M) – žádné externí závislosti. */
object Qr {
    /**
     * Error-correction codewords per block for each version; every block of a version gets the
     * same count.
     */
    private val ecCodewords = intArrayOf(10, 16, 26, 18, 24, 16, 18, 22, 22, 26)
    // group1: pairs of {count, dataCw}; group2 optional
    private val group1Blocks = arrayOf(intArrayOf(1, 16), intArrayOf(1, 28), intArrayOf(1, 44),
            intArrayOf(2, 32), intArrayOf(2, 43), intArrayOf(4, 27), intArrayOf(4, 31),
            intArrayOf(2, 38), intArrayOf(3, 36), intArrayOf(4, 43))
    /**
     * Second block group; {0, 0} means the version has only group 1, which adds nothing in dataCw
     * and no blocks in interleave.
     */
    private val group2Blocks = arrayOf(intArrayOf(0, 0), intArrayOf(0, 0), intArrayOf(0, 0),
            intArrayOf(0, 0), intArrayOf(0, 0), intArrayOf(0, 0), intArrayOf(0, 0),
            intArrayOf(2, 39), intArrayOf(2, 37), intArrayOf(1, 44))
    /**
     * Alignment centre coordinates per version; every pairing of two entries is a centre except
     * the three skipped below.
     */
    private val ALIGN = arrayOf(intArrayOf(), intArrayOf(6, 18), intArrayOf(6, 22), intArrayOf(6, 26),
        intArrayOf(6, 30), intArrayOf(6, 34), intArrayOf(6, 22, 38), intArrayOf(6, 24, 42),
        intArrayOf(6, 26, 46), intArrayOf(6, 28, 50))

    /**
     * maskIn from 0 to 7 forces that mask, and any negative value picks the mask with the lowest
     * penalty. Throws IllegalArgumentException when the text needs more than version 10.
     */
    fun encode(text: String, maskIn: Int = -1): Array<BooleanArray> {
        val data = text.toByteArray(Charsets.UTF_8)
        var version = 0
        for (v in 1..10) {
            // Bits needed are 4 mode bits, the length field and 8 per byte. For example, 20 bytes
            // need 4+8+160 = 172 bits; version 1 holds 16*8 = 128 and version 2 holds 28*8 = 224,
            // so version 2 (25×25) is chosen.
            val cap = 4 + (if (v < 10) 8 else 16) + data.size * 8
            if (cap <= dataCw(v) * 8) { version = v; break }
        }
        if (version == 0) throw IllegalArgumentException("QR: text too long")
        val dataCount = dataCw(version)
        val bits = ArrayList<Boolean>()
        fun put(value: Int, n: Int) { for (i in n-1 downTo 0) bits.add(((value ushr i) and 1) == 1) }
        // Byte-mode indicator, then the byte count; the count field widens to 16 bits from version
        // 10.
        put(0b0100, 4)
        put(data.size, if (version < 10) 8 else 16)
        for (b in data) put(b.toInt() and 0xFF, 8)
        val total = dataCount * 8
        // Adds up to four zero terminator bits, fewer when capacity is nearly full, then zeros up
        // to a byte boundary.
        repeat(minOf(4, total - bits.size)) { bits.add(false) }
        while (bits.size % 8 != 0) bits.add(false)
        var pad = 0xEC
        // Pad bytes alternate between 0xEC and 0xEC xor 0xFD = 0x11 until the capacity is filled.
        while (bits.size < total) { put(pad, 8); pad = pad xor 0xFD }
        val dataCw = IntArray(dataCount)
        for (i in 0 until dataCount) {
            // Packs each 8 bits into one codeword, most significant bit first.
            var b = 0; for (j in 0 until 8) b = (b shl 1) or (if (bits[i * 8 + j]) 1 else 0); dataCw[i] = b
        }
        val codewords = interleave(version, dataCw)

        // matice s rezervací funkčních vzorů
        val N = 17 + 4 * version
        val mod = Array(N) { BooleanArray(N) }
        val isFunc = Array(N) { BooleanArray(N) }
        // Every module written through set is reserved, so the data placement below leaves it
        // untouched.
        fun set(x: Int, y: Int, v: Boolean) { mod[y][x] = v; isFunc[y][x] = true }
        // Timing patterns on row and column 6; the parts crossing finder areas are overwritten by
        // the finder loop below.
        for (i in 0 until N) { set(6, i, i % 2 == 0); set(i, 6, i % 2 == 0) }
        for ((cx, cy) in listOf(Pair(3, 3), Pair(N - 4, 3), Pair(3, N - 4))) {
            for (dy in -4..4) for (dx in -4..4) {
                val x = cx + dx; val y = cy + dy
                if (x < 0 || x >= N || y < 0 || y >= N) continue
                // Chebyshev distance from the finder centre: rings 2 and 4 are light, which gives
                // a dark 7×7 ring around a 3×3 core plus a light separator, clipped at the matrix
                // edges.
                val m = maxOf(kotlin.math.abs(dx), kotlin.math.abs(dy))
                set(x, y, m != 2 && m != 4)
            }
        }
        val ap = ALIGN[version - 1]
        for (i in ap.indices) for (j in ap.indices) {
            // Skips the three corner pairings; for version 1 the list is empty and nothing is
            // drawn.
            if ((i == 0 && j == 0) || (i == 0 && j == ap.size - 1) || (i == ap.size - 1 && j == 0)) continue
            for (dy in -2..2) for (dx in -2..2) set(ap[i] + dx, ap[j] + dy, maxOf(kotlin.math.abs(dx), kotlin.math.abs(dy)) != 1)
        }
        // Builds 15 format bits from the mask number, with bits 13 and 14 zero, using a 10-bit
        // polynomial remainder. It xors them with a fixed value, writes two copies around the
        // finders and sets the always-dark module at (8, N-8).
        fun setFormat(mask: Int) {
            var dd = mask
            for (i in 0 until 10) dd = ((dd ushr 9) * 1335) xor (dd shl 1)
            val bits15 = ((mask shl 10) or dd) xor 0x5412
            fun b(i: Int) = ((bits15 ushr i) and 1) == 1
            for (i in 0..5) set(8, i, b(i))
            set(8, 7, b(6)); set(8, 8, b(7)); set(7, 8, b(8))
            for (i in 9..14) set(14 - i, 8, b(i))
            for (i in 0..7) set(N - 1 - i, 8, b(i))
            for (i in 8..14) set(8, N - 15 + i, b(i))
            set(8, N - 8, true)
        }
        // Called with mask 0 only to mark the format cells as reserved before data is placed; the
        // real bits are written once the mask is chosen.
        setFormat(0) // reserve format area
        // Versions 7 to 10 carry an 18-bit version word, with the version in the top 6 bits and a
        // 12-bit remainder below. It is written as mirrored 6×3 blocks near the top-right and
        // bottom-left corners.
        if (version >= 7) {
            var rem = version
            for (i in 0 until 12) rem = (rem shl 1) xor (((rem ushr 11) and 1) * 7973)
            val bits18 = (version shl 12) or rem
            for (i in 0 until 18) {
                val bit = ((bits18 ushr i) and 1) == 1
                val a = N - 11 + (i % 3); val bb = i / 3
                set(a, bb, bit); set(bb, a, bit)
            }
        }
        // Places codeword bits in two-column strips from the right edge, alternating upward and
        // downward. Column 6 is skipped, so the strip after it starts at column 5. Cells left over
        // after the last bit stay light.
        var x = N - 1; var upward = true
        var bitIndex = 0
        while (x >= 1) {
            if (x == 6) x--
            for (vstep in 0 until N) {
                val y = if (upward) N - 1 - vstep else vstep
                for (dx in 0..1) {
                    val xx = x - dx
                    if (!isFunc[y][xx] && bitIndex < codewords.size * 8) {
                        // Reads bit bitIndex of the codeword stream, taking each byte's most
                        // significant bit first.
                        val bit = ((codewords[bitIndex ushr 3] ushr (7 - (bitIndex and 7))) and 1) == 1
                        mod[y][xx] = bit; bitIndex++
                    }
                }
            }
            upward = !upward; x -= 2
        }
        // Each trial applies mask m and its format bits, scores the result, then applies m again.
        // Masking is an xor, so the second call restores the unmasked data.
        var best = maskIn
        if (maskIn < 0) {
            var bestScore = Int.MAX_VALUE
            for (m in 0..7) {
                apply(mod, isFunc, m); setFormat(m)
                val s = penalty(mod)
                if (s < bestScore) { bestScore = s; best = m }
                apply(mod, isFunc, m) // revert
            }
        }
        // setFormat rewrites the format cells so they match the chosen mask.
        apply(mod, isFunc, best); setFormat(best)
        return mod
    }

    private fun dataCw(v: Int): Int {
        val g1 = group1Blocks[v - 1]; val g2 = group2Blocks[v - 1]
        // Total data codewords: block count times bytes per block, summed over both groups.
        return g1[0] * g1[1] + g2[0] * g2[1]
    }

    /**
     * Splits data into blocks in order, group 1 then group 2, and computes ecN Reed–Solomon bytes
     * per block. It outputs the i-th byte of every block in turn, then the EC bytes the same way.
     * For example, version 8 has two 38-byte and two 39-byte blocks, so the 39th round takes bytes
     * only from the last two.
     */
    private fun interleave(v: Int, data: IntArray): IntArray {
        val ecN = ecCodewords[v - 1]
        val blocks = ArrayList<IntArray>()
        var pos = 0
        for (g in listOf(group1Blocks[v - 1], group2Blocks[v - 1])) {
            for (i in 0 until g[0]) { blocks.add(data.copyOfRange(pos, pos + g[1])); pos += g[1] }
        }
        // Multiplication in GF(256) by shift-and-add, reducing by 0x11D whenever the shifted value
        // reaches bit 8.
        fun gfMul(a: Int, b: Int): Int {
            var p = 0; var aa = a; var bb = b
            while (bb != 0) {
                if ((bb and 1) != 0) p = p xor aa
                aa = aa shl 1
                if ((aa and 0x100) != 0) aa = aa xor 0x11D
                bb = bb ushr 1
            }
            return p
        }
        // Generator polynomial as the product of (x − root) for roots 1, 2, 4, and so on. It holds
        // the n coefficients below the implied leading 1, highest degree first, which is the order
        // the remainder loop relies on.
        fun rsGen(n: Int): IntArray {
            val g = IntArray(n); g[n - 1] = 1; var root = 1
            for (i in 0 until n) {
                for (j in 0 until n) { g[j] = gfMul(g[j], root); if (j + 1 < n) g[j] = g[j] xor g[j + 1] }
                root = gfMul(root, 2)
            }
            return g
        }
        val gen = rsGen(ecN)
        val ec = blocks.map { d ->
            val r = IntArray(ecN)
            for (byte in d) {
                // Polynomial long division as a shift register: the byte xor the leading remainder
                // term gives the factor, the remainder shifts one place, and factor times the
                // generator is folded in.
                val f = byte xor r[0]; System.arraycopy(r, 1, r, 0, ecN - 1); r[ecN - 1] = 0
                for (i in 0 until ecN) r[i] = r[i] xor gfMul(gen[i], f)
            }
            r
        }
        val out = ArrayList<Int>()
        val maxD = blocks.maxOf { it.size }
        for (i in 0 until maxD) for (b in blocks) if (i < b.size) out.add(b[i])
        for (i in 0 until ecN) for (b in ec) out.add(b[i])
        return out.toIntArray()
    }

    /**
     * Applies mask pattern k to all non-function modules by inverting each one where its condition
     * holds; k outside 0..6 uses the last pattern. Applying the same k twice restores the matrix.
     */
    private fun apply(m: Array<BooleanArray>, func: Array<BooleanArray>, k: Int) {
        val n = m.size
        for (y in 0 until n) for (x in 0 until n) {
            if (func[y][x]) continue
            val invert = when (k) {
                0 -> (x + y) % 2 == 0
                1 -> y % 2 == 0
                2 -> x % 3 == 0
                3 -> (x + y) % 3 == 0
                4 -> (x / 3 + y / 2) % 2 == 0
                5 -> (x * y) % 2 + (x * y) % 3 == 0
                6 -> ((x * y) % 2 + (x * y) % 3) % 2 == 0
                else -> ((x + y) % 2 + (x * y) % 3) % 2 == 0
            }
            if (invert) m[y][x] = !m[y][x]
        }
    }

    /**
     * Scores a masked matrix; lower is better. Rows and columns add 3 for a same-colour run
     * reaching 5 modules and 1 per extra module. They add 40 for each dark 1:1:3:1:1 pattern that
     * has no dark module among the four cells on at least one side.
     */
    private fun penalty(m: Array<BooleanArray>): Int {
        val n = m.size; var p = 0
        fun line(getter: (Int) -> Boolean) {
            var run = 1
            for (i in 1 until n) {
                if (getter(i) == getter(i - 1)) { run++; if (run == 5) p += 3 else if (run > 5) p += 1 }
                else run = 1
            }
            val pat = booleanArrayOf(true, false, true, true, true, false, true)
            for (s in 0..(n - 7)) {
                var ok = true
                for (k in 0..6) if (getter(s + k) != pat[k]) { ok = false; break }
                if (ok) {
                    val before = (1..4).any { s - it >= 0 && getter(s - it) }
                    val after = (1..4).any { s + 6 + it < n && getter(s + 6 + it) }
                    if (!before || !after) p += 40
                }
            }
        }
        for (y in 0 until n) line { x -> m[y][x] }
        for (x in 0 until n) line { y -> m[y][x] }
        // Every 2×2 square of one colour adds 3; overlapping squares count separately.
        for (y in 0 until n - 1) for (x in 0 until n - 1) {
            val c = m[y][x]
            if (m[y][x + 1] == c && m[y + 1][x] == c && m[y + 1][x + 1] == c) p += 3
        }
        var dark = 0
        for (row in m) for (c in row) if (c) dark++
        p += (kotlin.math.abs(dark * 20 - n * n * 10) / (n * n)) * 10
        return p
    }
}
