// Stand-in for the privileged shell (Shizuku or root through ShizukuBridge.exec), plugged in
// through DspLearn.testSh: a tiny interpreter for the commands the learning code sends, over its
// own settings tables, system properties, mixer controls, log and foreground window. Output as
// the bridge gives it: text, "ok" when empty, "ERR …" when the command can't run.
package stubs

class PrivShell(var uid: Int = 2000) : (String) -> String {
    val settings = hashMapOf("system" to sortedMapOf<String, String>(), "global" to sortedMapOf(), "secure" to sortedMapOf())
    val props = sortedMapOf<String, String>()
    val mixer = linkedMapOf<String, String>()
    val log = ArrayList<String>()
    var focus = "com.android.launcher3/.Launcher"
    /** Every command line as received. */
    val history = ArrayList<String>()
    private var rc = 0

    override fun invoke(cmd: String): String = synchronized(this) {
        history.add(cmd)
        val out = StringBuilder()
        for (part in split(cmd)) run(part, out)
        out.toString().ifBlank { "ok" }
    }

    /** Files written with cat > f <<'EOF' … EOF. */
    val files = HashMap<String, String>()

    /** Splits at ; and newlines outside quotes and here-documents; "a && b" runs b only when a
     *  succeeded, "a || b" only when it failed. */
    private fun split(s: String): List<String> {
        val r = ArrayList<String>(); val cur = StringBuilder(); var q = ' '
        val lines = s.split('\n'); var i = 0
        while (i < lines.size) {
            val line = lines[i++]
            val doc = Regex("^cat > (\\S+) <<'(\\w+)'$").find(line.trim())
            if (doc != null) {
                val body = ArrayList<String>()
                while (i < lines.size && lines[i] != doc.groupValues[2]) body.add(lines[i++])
                i++; files[doc.groupValues[1]] = body.joinToString("\n"); continue
            }
            for (ch in line) {
                if (q != ' ') { if (ch == q) q = ' '; cur.append(ch); continue }
                if (ch == '\'' || ch == '"') { q = ch; cur.append(ch); continue }
                if (ch == ';') { r.add(cur.toString()); cur.setLength(0) } else cur.append(ch)
            }
            r.add(cur.toString()); cur.setLength(0)
        }
        return r.map { it.trim() }.filter { it.isNotEmpty() }
    }

    private fun words(s: String): List<String> {
        val r = ArrayList<String>(); val cur = StringBuilder(); var q = ' '; var any = false
        for (ch in s) {
            if (q != ' ') { if (ch == q) q = ' ' else cur.append(ch); continue }
            when {
                ch == '\'' || ch == '"' -> { q = ch; any = true }
                ch.isWhitespace() -> { if (cur.isNotEmpty() || any) r.add(cur.toString()); cur.setLength(0); any = false }
                else -> cur.append(ch)
            }
        }
        if (cur.isNotEmpty() || any) r.add(cur.toString())
        // Redirection words such as >f, 2>/dev/null and 2>&1 are dropped rather than carried out
        // as a real shell would.
        return r.filter { !Regex("^\\d?>.*|^<.*|^2>&1$").matches(it) }
    }

    private fun run(line: String, out: StringBuilder) {
        // Unlike sh, this splits at " && " or " || " even inside quotes, and && splits first, so
        // "a && b || c" never runs c when a fails.
        val and = line.split(" && "); val or = line.split(" || ")
        if (and.size > 1) { for (c in and) { run(c, out); if (rc != 0) return }; return }
        if (or.size > 1) { for (c in or) { run(c, out); if (rc == 0) return }; return }
        val w = words(line.removePrefix("(").removeSuffix(")"))
        val last = rc
        rc = 0
        when (w.firstOrNull()) {
            null -> {}
            "echo" -> out.append(w.drop(1).joinToString(" ").replace("\$?", last.toString())).append('\n')
            "id" -> out.append(uid).append('\n')
            "settings" -> settings(w, out)
            "getprop" -> if (w.size > 1) out.append(props[w[1]] ?: "").append('\n')
                else props.forEach { (k, v) -> out.append("[$k]: [$v]\n") }
            "setprop" -> if (w.size >= 3) props[w[1]] = w[2] else rc = 1
            "tinymix" -> mix(w, out)
            "logcat" -> if ("-c" in w) log.clear() else log.forEach { out.append(it).append('\n') }
            "dumpsys" -> if (w.getOrNull(1) == "window") out.append("  mCurrentFocus=Window{1 u0 $focus}\n")
            "command" -> if (w.getOrNull(2) == "tinymix" && mixer.isEmpty()) rc = 1 else if (w.getOrNull(2) == "tinymix") out.append("/system/bin/tinymix\n")
            "ls", "md5sum", "cat", "pm", "stat", "tail" -> rc = 1
            "rm" -> w.drop(1).forEach { files.remove(it) }
            "mkdir", "cp", "chmod", "am" -> {}
            else -> { rc = 127; out.append("${w[0]}: not found\n") }
        }
    }

    private fun settings(w: List<String>, out: StringBuilder) {
        val t = settings[w.getOrNull(2)] ?: run { rc = 1; return }
        when (w.getOrNull(1)) {
            "list" -> t.forEach { (k, v) -> out.append("$k=$v\n") }
            "get" -> out.append(t[w.getOrNull(3)] ?: "null").append('\n')
            "put" -> if (w.size >= 5) t[w[3]] = w[4] else rc = 1
            "delete" -> t.remove(w.getOrNull(3))
            else -> rc = 1
        }
    }

    private fun mix(w: List<String>, out: StringBuilder) {
        val a = w.drop(1).let { if (it.firstOrNull() == "set") it.drop(1) else it }
        if (a.isEmpty()) {
            out.append("Number of controls: ${mixer.size}\nctl\ttype\tnum\tname\tvalue\n")
            mixer.entries.forEachIndexed { i, (k, v) -> out.append("$i\tINT\t1\t$k\t$v\n") }
        } else if (a[0] in mixer && a.size > 1) mixer[a[0]] = a.drop(1).joinToString(" ") else rc = 1
    }
}
