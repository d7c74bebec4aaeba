/*
 * Builds a plain-text diagnostic report: HeadUnit's own report, then output device capabilities,
 * the ALSA PCM list, HAL mixPorts parsed from audio_policy XML files, any su binaries found and,
 * when Shizuku access is granted, filtered AudioFlinger dump lines. Each section runs in its own
 * try, so a failure only drops or annotates that section, and report itself never throws. Long
 * pieces are cut to fixed lengths to keep the text bounded.
 */
package app.velrerel;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Диагностический отчёт: разборчивые возможности аудиовыхода + всё, что можно вытащить. */
public final class Probe {
    private Probe() {
    }

    /** Отчёт HeadUnit + подробности аудиовыхода и ALSA в виде читаемого текста. */
    public static String report(HeadUnit base, Context ctx) {
        String out;
        try {
            // A failing base report is replaced by its exception text, so the extra sections still
            // follow.
            out = base.report(ctx);
        } catch (Throwable t) {
            out = "report: " + t;
        }
        try {
            return out + "\n" + extra(ctx);
        } catch (Throwable t) {
            return out + "\nprobe: " + t;
        }
    }

    /**
     * Reads at most max bytes and decodes them as UTF-8, looping because one read may return fewer
     * bytes than asked. Any error yields an empty string, which callers treat as no data.
     */
    private static String read(File f, int max) {
        try (FileInputStream in = new FileInputStream(f)) {
            byte[] b = new byte[max];
            int n = 0;
            while (n < max) {
                int r = in.read(b, n, max - n);
                if (r <= 0) {
                    break;
                }
                n += r;
            }
            return new String(b, 0, n, "UTF-8");
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Formats values as comma-separated hex, e.g. {3, 12} gives 0x3,0xc; null or empty prints a
     * dash.
     */
    private static String hex(int[] a) {
        if (a == null || a.length == 0) {
            return "-";
        }
        StringBuilder sb = new StringBuilder();
        for (int v : a) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append("0x").append(Integer.toHexString(v));
        }
        return sb.toString();
    }

    /**
     * Prints values without spaces, e.g. {2, 6} gives [2,6]; null or empty prints a dash.
     */
    private static String ints(int[] a) {
        if (a == null || a.length == 0) {
            return "-";
        }
        return Arrays.toString(a).replace(" ", "");
    }

    static String extra(Context ctx) {
        StringBuilder s = new StringBuilder();
        s.append("— Выходы звука —\n");

        // Возможности аудиовыхода в разборчивом виде через AudioDeviceInfo
        try {
            AudioManager am = ctx.getSystemService(AudioManager.class);
            for (AudioDeviceInfo d : am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                s.append("выход тип ").append(d.getType())
                        .append(" «").append(d.getProductName()).append("»")
                        .append(": каналов ").append(ints(d.getChannelCounts()))
                        .append(", маски ").append(hex(d.getChannelMasks()))
                        .append(", индекс-маски ").append(hex(d.getChannelIndexMasks()))
                        .append(", Гц ").append(ints(d.getSampleRates()))
                        .append(", форматы ").append(ints(d.getEncodings()))
                        .append('\n');
            }
            int max = Out.INSTANCE.maxChannels(ctx);
            s.append("Макс. каналов реального выхода: ").append(max).append('\n');
            s.append("Громкость медиа Android: ").append(am.getStreamVolume(AudioManager.STREAM_MUSIC))
                    .append('/').append(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC))
                    .append(", фикс.: ").append(am.isVolumeFixed()).append('\n');
        } catch (Throwable t) {
            s.append("выходы: ").append(t).append('\n');
        }

        // Краткое содержимое /proc/asound/pcm
        try {
            // Reads at most 3000 bytes and joins the lines with " | " so the listing stays on one
            // report line.
            String pcm = read(new File("/proc/asound/pcm"), 3000).trim();
            if (!pcm.isEmpty()) {
                s.append("ALSA pcm: ").append(pcm.replace("\n", " | ")).append('\n');
            }
        } catch (Throwable ignored) {
        }

        // Выходные mixPort'ы HAL из файлов audio_policy и их маски каналов
        try {
            LinkedHashSet<String> ports = new LinkedHashSet<>();
            // DOTALL lets the lazy body span several lines; the pattern matches only source
            // mixPorts whose name attribute comes before role.
            Pattern sourceMix = Pattern.compile(
                    "<mixPort\\b[^>]*name=\"([^\"]+)\"[^>]*role=\"source\"[^>]*>(.*?)</mixPort>", Pattern.DOTALL);
            Pattern mask = Pattern.compile("AUDIO_CHANNEL_OUT_[A-Z0-9_]+|AUDIO_CHANNEL_INDEX_MASK_[0-9]+");
            // Scanned in this order; listFiles returns null for a missing or unreadable directory,
            // and that directory is skipped.
            String[] dirs = {"/vendor/etc", "/vendor/etc/audio", "/odm/etc", "/system/etc", "/product/etc"};
            for (String dir : dirs) {
                File[] files = new File(dir).listFiles();
                if (files == null) {
                    continue;
                }
                for (File f : files) {
                    String name = f.getName();
                    // Only XML files whose name contains audio_policy are parsed, each read up to
                    // 300000 bytes.
                    if (!name.endsWith(".xml") || !name.contains("audio_policy")) {
                        continue;
                    }
                    Matcher m = sourceMix.matcher(read(f, 300000));
                    while (m.find()) {
                        LinkedHashSet<String> masks = new LinkedHashSet<>();
                        Matcher mm = mask.matcher(m.group(2));
                        while (mm.find()) {
                            // Prefixes are shortened, so AUDIO_CHANNEL_OUT_STEREO becomes STEREO
                            // and AUDIO_CHANNEL_INDEX_MASK_8 becomes IDX8.
                            masks.add(mm.group().replace("AUDIO_CHANNEL_OUT_", "")
                                    .replace("AUDIO_CHANNEL_INDEX_MASK_", "IDX"));
                        }
                        // The set drops an identical name=masks entry found in several files;
                        // masks print as [A, B].
                        ports.add(m.group(1) + "=" + masks);
                    }
                }
            }
            if (!ports.isEmpty()) {
                String pp = ports.toString();
                // The port list is cut at 900 characters.
                if (pp.length() > 900) {
                    pp = pp.substring(0, 900);
                }
                s.append("Порты HAL (выход): ").append(pp).append('\n');
            } else {
                s.append("Порты HAL: файл audio_policy не прочитан\n");
            }
        } catch (Throwable ignored) {
        }

        // Наличие su и доступ через Shizuku
        try {
            StringBuilder su = new StringBuilder();
            String[] roots = {"/system/xbin/su", "/system/bin/su", "/sbin/su", "/su/bin/su", "/vendor/bin/su"};
            for (String path : roots) {
                if (new File(path).exists()) {
                    su.append(path).append(' ');
                }
            }
            // Lists every su path that exists, separated by spaces.
            s.append("su: ").append(su.length() == 0 ? "не найден" : su.toString().trim()).append('\n');
        } catch (Throwable ignored) {
        }
        try {
            if (ShizukuBridge.INSTANCE.granted()) {
                // The one-element array carries the command output out of the anonymous Runnable.
                final String[] box = {""};
                Thread th = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // фрагменты AudioFlinger: потоки вывода, каналы и маски
                            String cmd = "id; dumpsys media.audio_flinger 2>/dev/null | "
                                    + "grep -iE 'Output thread|Thread name|Channel count|Channel mask|Sample rate|HAL format|HAL channel|Output devices?:' | head -48";
                            box[0] = ShizukuBridge.INSTANCE.exec(cmd);
                        } catch (Throwable t) {
                            box[0] = "ERR " + t;
                        }
                    }
                }, "cs-probe");
                // Daemon, so a command still running after the timeout does not keep the process
                // alive.
                th.setDaemon(true);
                th.start();
                // Waits at most 2.5 s; if the thread has not answered by then, box[0] is still
                // empty and the report says there was no answer.
                th.join(2500);
                // Collapses line breaks and the spaces around them into " | ", then keeps at most
                // 1800 characters.
                String d = box[0] == null ? "" : box[0].trim().replaceAll("\\s*\\n\\s*", " | ");
                s.append("Shizuku: ").append(d.isEmpty() ? "нет ответа за 2,5 с" : (d.length() > 1800 ? d.substring(0, 1800) : d)).append('\n');
            } else {
                s.append("Shizuku: нет разрешения — строки AudioFlinger не собраны\n");
            }
        } catch (Throwable ignored) {
        }
        return s.toString().trim();
    }
}
