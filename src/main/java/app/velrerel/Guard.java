/*
 * Saves a snapshot of the head unit's stock settings before they are taken over, and puts them
 * back on a later launch if the earlier run ended without handing control back. onUse(true) writes
 * HeadUnit.Fyt's stock map and the reflected stockEqSnap field as JSON, together with the build
 * fingerprint and a dirty flag. onUse(false) clears that flag. recover() reads the JSON back,
 * writes both maps into the Fyt fields by reflection, then calls restore() and the change
 * callback. The dirty flag in the private preferences file is the only state the two paths share.
 */
package app.velrerel;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Guard {
    private Guard() {
    }

    /**
     * Name of the private SharedPreferences file that holds the stock, eq, fp and dirty keys.
     */
    private static final String PREF = "hudsp_guard";

    /**
     * Returns null instead of throwing when Engine cannot supply the app context, so both public
     * methods then do nothing.
     */
    private static Context ctx() {
        try {
            return Engine.INSTANCE.getApp();
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Reads a static field of HeadUnit.Fyt by reflection, private ones included; get(null) works
     * only because the field is static.
     */
    private static Object get(String name) throws Exception {
        Field f = HeadUnit.Fyt.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /**
     * Writes a static field of HeadUnit.Fyt by reflection; recover uses it to load the rebuilt
     * maps before calling restore().
     */
    private static void set(String name, Object value) throws Exception {
        Field f = HeadUnit.Fyt.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Журналировать снимок обычных настроек, пока мы ими управляем. */
    @SuppressWarnings("unchecked")
    public static void onUse(boolean on) {
        try {
            Context c = ctx();
            if (c == null) {
                return;
            }
            HeadUnit.Fyt f = HeadUnit.Fyt.INSTANCE;
            SharedPreferences p = c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
            Map<Integer, int[]> snap = f.getStock();
            if (on) {
                // Snapshots only when control is not yet active, use is allowed and the stock map
                // is non-empty, so a call made while already active leaves the saved snapshot
                // untouched.
                if (f.getActive() || !f.canUse() || snap == null || snap.isEmpty()) {
                    return;
                }
                JSONObject stock = new JSONObject();
                // Each stock entry is stored as a JSON array under its key as a string, e.g. key 3
                // with {1,2} becomes "3":[1,2].
                for (Map.Entry<Integer, int[]> e : snap.entrySet()) {
                    JSONArray arr = new JSONArray();
                    for (int v : e.getValue()) {
                        arr.put(v);
                    }
                    stock.put(String.valueOf(e.getKey()), arr);
                }
                JSONObject eq = new JSONObject();
                // The EQ snapshot is optional; when the field is null an empty object is stored.
                Map<Integer, Integer> snap2 = (Map<Integer, Integer>) get("stockEqSnap");
                if (snap2 != null) {
                    for (Map.Entry<Integer, Integer> e : snap2.entrySet()) {
                        eq.put(String.valueOf(e.getKey()), e.getValue().intValue());
                    }
                }
                // commit (синхронно)
                p.edit().putString("stock", stock.toString())
                        .putString("eq", eq.toString())
                        .putString("fp", Build.FINGERPRINT).putBoolean("dirty", true).commit();
            } else if (f.getActive() && get("module") != null && snap != null && !snap.isEmpty()) {
                // Clears the dirty flag only when control was active, a module is set and a stock
                // snapshot exists; the stored JSON stays, but recover ignores it while dirty is
                // false.
                p.edit().putBoolean("dirty", false).commit();
            }
        } catch (Throwable ignored) {
        }
    }

    /** Вернуть настройки к исходным, если прошлый прогон умер на полпути. */
    public static boolean recover() {
        try {
            Context c = ctx();
            if (c == null) {
                return false;
            }
            SharedPreferences p = c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
            // Nothing to do unless an onUse(true) was never followed by a matching onUse(false).
            if (!p.getBoolean("dirty", false)) {
                return false;
            }
            // A snapshot taken under a different firmware fingerprint is thrown away with all its
            // keys.
            if (!Build.FINGERPRINT.equals(p.getString("fp", ""))) {
                p.edit().clear().commit();
                return false;
            }
            JSONObject stock = new JSONObject(p.getString("stock", "{}"));
            JSONObject eq = new JSONObject(p.getString("eq", "{}"));
            // LinkedHashMap keeps the bands in the order JSONObject.keys() yields them.
            Map<Integer, int[]> snap = new LinkedHashMap<>();
            for (Iterator<String> it = stock.keys(); it.hasNext();) {
                String k = it.next();
                JSONArray arr = stock.getJSONArray(k);
                int[] row = new int[arr.length()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = arr.getInt(i);
                }
                snap.put(Integer.valueOf(k), row);
            }
            Map<Integer, Integer> eqSnap = new HashMap<>();
            for (Iterator<String> it = eq.keys(); it.hasNext();) {
                String k = it.next();
                eqSnap.put(Integer.valueOf(k), Integer.valueOf(eq.getInt(k)));
            }
            // An empty stock snapshot has nothing to restore, so the preferences are wiped.
            if (snap.isEmpty()) {
                p.edit().clear().commit();
                return false;
            }
            set("stock", snap);
            set("stockEqSnap", eqSnap);
            // restore() is called only after both reflected fields hold the saved maps.
            HeadUnit.Fyt f = HeadUnit.Fyt.INSTANCE;
            f.restore();
            // Dirty is cleared only after restore() returns; an exception above leaves it set, so
            // the next launch tries again.
            p.edit().putBoolean("dirty", false).commit();
            // The notice and the callback each have their own try, so a failure in either still
            // lets the method return true.
            try {
                Engine.INSTANCE.note("Настройки магнитолы возвращены к исходным: в прошлый раз приложение закрылось, не успев их вернуть");
            } catch (Throwable ignored) {
            }
            try {
                Function0<Unit> ch = f.getOnChange();
                if (ch != null) {
                    ch.invoke();
                }
            } catch (Throwable ignored) {
            }
            return true;
        } catch (Throwable ignored) {
            // Any parsing or reflection error reports no recovery and leaves the dirty flag as it
            // was.
            return false;
        }
    }
}
