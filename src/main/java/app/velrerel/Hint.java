/*
 * Shows a one-line tip about the site volume curve. If every band is within 1e-6 of zero, the tip
 * says no curve has arrived yet. Otherwise it gives the curve's lowest and highest band values,
 * shifted when normalization is on, with wording chosen from the negated getUsePv flag.
 */
package app.velrerel;

import android.content.Context;

import java.util.Arrays;
import java.util.Locale;

/** Подсказка о вкладе кривой Precise Volume с сайта в эквалайзер. */
public final class Hint {
    private Hint() {
    }

    public static void pv(Context ctx) {
        try {
            Params p = Engine.INSTANCE.getP();
            double[] pv = p.getSitePv();
            // max is the largest absolute band value; below 1e-6 the curve is treated as not
            // loaded.
            double max = 0;
            for (int i = 0; i < pv.length; i++) {
                max = Math.max(max, Math.abs(pv[i]));
            }
            String msg;
            if (max < 1e-6) {
                msg = "Кривая Precise Volume с сайта не получена — переключатель пока ничего не меняет. "
                        + "Открой вкладку сайта, раздел EQ → Precise Volume, и загрузи/сбрось кривую.";
            } else {
                boolean sub = p.getUsePv();
                // With normalization on, every band gets the same offset, so lo and hi move by the
                // same amount.
                double sh = p.getPvNorm() ? shift(pv) : 0.0;
                double lo = 1e9;
                double hi = -1e9;
                for (int i = 0; i < pv.length; i++) {
                    lo = Math.min(lo, pv[i] + sh);
                    hi = Math.max(hi, pv[i] + sh);
                }
                msg = String.format(Locale.US,
                        "Precise Volume %s: вклад кривой от %+.1f до %+.1f дБ %s",
                        !sub ? "включён" : "выключен", lo, hi,
                        !sub ? "добавлен к эквалайзеру" : "убран из эквалайзера");
            }
            Tip.show(ctx, L.INSTANCE.t(msg), true);
        } catch (Throwable ignored) {
        }
    }

    // Сдвиг, ставящий середину отсортированных полос 11..26 на 0.5
    private static double shift(double[] pv) {
        // Needs at least 27 bands. With 16 sorted values, mid[8] is the upper of the two middle
        // ones, e.g. if it is 2.0 the shift is -1.5.
        double[] mid = new double[16];
        System.arraycopy(pv, 11, mid, 0, 16);
        Arrays.sort(mid);
        return 0.5 - mid[8];
    }
}
