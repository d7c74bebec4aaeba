package app.velrerel

import android.view.View
import android.widget.TextView

/** Состояние навигации и экрана, которое переживает перестройки. */
object On {
    /** Номер поколения экрана. */
    @Volatile var gen = 0
    /** Открыта ли шторка. */
    @Volatile var shadeOpen = false
    /** Открытая шторка. */
    var shadeRef: Shade? = null
    /** Набранный пользователем текст. */
    @Volatile var typed: String? = null

    /** Стек переходов вглубь. */
    val stack = ArrayList<V>()
    /** Текущий уровень; при пустом стеке добавляет уровень «home». */
    fun top(): V {
        // Never fails on an empty stack: an empty stack always gets a "home" level with an empty
        // title.
        if (stack.isEmpty()) stack.add(V("home", ""))
        return stack.last()
    }
    /** Уровень навигации: вид экрана [kind], заголовок, аргумент [arg] и параметры [params],
     *  необязательный объект [item]. */
    class V(val kind: String, val title: String, val arg: String = "",
            val params: String = "", val item: Ytm.Item? = null) {
        /** Загруженные данные уровня. */
        @Volatile var data: Any? = null
        /**
         * Volatile so a write from another thread is seen on the main thread without extra
         * locking.
         */
        @Volatile var err: String? = null
        @Volatile var loading = false
        /** Положение прокрутки на этом уровне. */
        var scrollY = 0
        /** Индексы развёрнутых списков и текущий фильтр. */
        val open = HashSet<Int>(); var filter = ""
    }
    /** Текущий поисковый запрос. */
    @Volatile var query = ""
    /** Идентификаторы с лайком. */
    @Volatile var likedIds: Set<String> = emptySet()

    /** Отложенные действия. */
    val todo = ArrayDeque<() -> Unit>()

    /** Видимые строки разметки. */
    val rows = ArrayList<RowRef>()
    /**
     * Keeps the row view and its text view together so the row can be found again by id.
     */
    class RowRef(val id: String, val r: View, val t: TextView)

    /** Последние варианты фильтров. */
    @Volatile var lastFilters: List<Pair<String, String>> = emptyList()

    class Home(val chips: List<Pair<String, String>>, val shelves: List<Ytm.Shelf>)

    class Lib(val name: String, val photo: String, val shelves: List<Ytm.Shelf>)

    /**
     * cont stays mutable and volatile so it can be replaced after each further page loads; null is
     * allowed.
     */
    class Page(val page: Ytm.Page, val tracks: MutableList<Ytm.Item>, @Volatile var cont: String?)

}
