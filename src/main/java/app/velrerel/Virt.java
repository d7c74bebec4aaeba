package app.velrerel;

/**
 * Виртуализатор: сведение четырёх каналов в стерео с подмешиванием тыла
 * и выравниванием общего гейна под положение фейдера.
 */
public final class Virt {

    private Virt() {}

    /**
     * Layout is st[0] target gain, st[1] current gain, st[2] rear mix. fader writes 0 and 2, and
     * enc advances 1. Starting the current gain at 1.0 means there is no ramp on the first frames.
     */
    public static double[] newState() {
        // целевой гейн, текущий гейн, доля подмешивания тыла
        return new double[]{1.0, 1.0, 0.4};
    }

    /**
     * Any exception while reading the settings counts as off.
     */
    public static boolean is(Params p) {
        try {
            if (!p.getSceneOn() || !p.getMatrix4() || p.hp()) return false;
            if (Out.INSTANCE.getQuadActive()) return false;
            if ("classic".equals(p.getMatrixKind())) return false;
            String pos = p.getMatrixPos();
            return !"car".equals(pos) && !"cal".equals(pos);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Вызывать каждый кадр. Пишет в st целевой гейн и долю подмешивания,
     * возвращает положение фейдера для дальнейшей обработки (0 — фейдер не применяется).
     */
    public static double fader(Params p, double fadeUi, double[] st) {
        try {
            // 4-канальный выход активен: гейн не меняем, фейдер отдаём дальше
            if (Out.INSTANCE.getQuadActive() && !p.hp()) {
                st[0] = 1.0;
                return fadeUi;
            }
            if (is(p)) {
                double fade = fadeUi, frontDip = 1, rearDip = 1;
                if (fade < 0) frontDip = Math.max(0.001, fade + 1);
                if (fade > 0) rearDip = Math.max(0.001, 1 - fade);
                double mix = Math.max(0, Math.min(1, p.getSeparation())) * 0.5;
                st[2] = mix;
                // компенсация общего уровня после ослабления фейдером
                st[0] = 1.0 / Math.max(1e-6, (1 - mix) * frontDip + mix * rearDip);
                // режим AI: фиксированные подмешивание и гейн
                if (p.getAi()) { st[2] = 0.5; st[0] = 2.0; }
                return fadeUi;
            }
            if (p.getMatrix4() && p.getSceneOn() && !p.hp()) {
                // без кодировки — единичный гейн, фейдер отдаём дальше
                st[0] = 1.0;
                return fadeUi;
            }
        } catch (Throwable ignored) {}
        // Any path not handled above, including an exception, gets unity gain and 0, meaning no
        // fader.
        st[0] = 1.0;
        return 0;
    }

    /**
     * Сводит фронт (in[0], in[1]) и тыл (in[2], in[3]) в стерео scr.
     * При frame >= 0 — простое сложение, иначе подмешивание тыла с плавно
     * следящим гейном из st.
     */
    public static void enc(double[] in, int frame, double[] st, double[] scr) {
        // This path leaves st untouched, so st[1] does not follow the target while it is taken.
        if (frame >= 0) {
            scr[0] = in[0] + in[2];
            scr[1] = in[1] + in[3];
            return;
        }
        // Each call closes 0.2% of the gap to the target. After about 500 calls roughly 37% of the
        // gap is left.
        double g = st[1] + (st[0] - st[1]) * 0.002; // слежение гейна фейдера
        st[1] = g;
        double m = st[2];
        scr[0] = (in[0] * (1 - m) + in[2] * m) * g;
        scr[1] = (in[1] * (1 - m) + in[3] * m) * g;
    }

    public static final double REAR_MAX = 0.5;

}
