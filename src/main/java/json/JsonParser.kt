package json

import com.google.gson.Gson

/** Reads JSON text into an object of the given class (Gson). */
class JsonParser {
    private val gson = Gson()

    fun <T> fromJson(type: Class<T>, json: String?): T = gson.fromJson(json, type)
}
