package com.telrator.accuradio.framework.client.custom_type_adapter

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

/**
 * Reads a value with [read], or gives null where the server sends something that is no such value
 * (a string that is no number, an object, ...), so one malformed field does not fail the response.
 */
abstract class LenientTypeAdapter<T>(private val read: (JsonReader) -> T) : TypeAdapter<T>() {

    override fun write(out: JsonWriter, value: T?) {
        if (value == null) out.nullValue() else out.jsonValue(value.toString())
    }

    override fun read(reader: JsonReader): T? {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return null
        }
        return try {
            read.invoke(reader)
        } catch (e: RuntimeException) {
            reader.skipValue()
            null
        }
    }
}

class IntegerTypeAdapter : LenientTypeAdapter<Int>(JsonReader::nextInt)

class LongTypeAdapter : LenientTypeAdapter<Long>(JsonReader::nextLong)

class DoubleTypeAdapter : LenientTypeAdapter<Double>(JsonReader::nextDouble)

class BooleanTypeAdapter : LenientTypeAdapter<Boolean>(JsonReader::nextBoolean)
