package json

import com.google.gson.Gson

/** Writes an object as JSON text (Gson). */
class JsonSerializer {
    private val gson = Gson()

    fun toJson(value: Any?): String = gson.toJson(value)
}
