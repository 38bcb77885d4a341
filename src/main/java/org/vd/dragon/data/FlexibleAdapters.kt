/*
 * Gson adapters that read Int and Long fields from JSON numbers or numeric strings; both use
 * flexibleNumber, which returns the token's text or null.
 */
package org.vd.dragon.data

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

/**
 * Reads a JSON number or a numeric string; null, an empty string or other text read as 0.
 */
private fun JsonReader.flexibleNumber(): String? = when (peek()) {
    // A null token must be consumed with nextNull so that the reader moves past it.
    JsonToken.NULL -> {
        nextNull()
        null
    }
    else -> nextString()
}

class FlexibleIntAdapter : TypeAdapter<Int>() {
    override fun write(out: JsonWriter, value: Int?) {
        out.value(value)
    }

    /**
     * Decimals truncate toward zero: "12.7" fails toIntOrNull, parses as 12.7 and becomes 12;
     * "-3.9" becomes -3.
     */
    override fun read(reader: JsonReader): Int =
        reader.flexibleNumber()?.trim()?.let { it.toIntOrNull() ?: it.toDoubleOrNull()?.toInt() } ?: 0
}

class FlexibleLongAdapter : TypeAdapter<Long>() {
    override fun write(out: JsonWriter, value: Long?) {
        out.value(value)
    }

    override fun read(reader: JsonReader): Long =
        reader.flexibleNumber()?.trim()?.let { it.toLongOrNull() ?: it.toDoubleOrNull()?.toLong() } ?: 0L
}
