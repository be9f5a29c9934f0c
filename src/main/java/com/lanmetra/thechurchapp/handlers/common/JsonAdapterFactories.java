/*
 * Supplies Gson adapters for framework types: a Uri is written as its string and parsed back with
 * Uri.parse.
 */
package com.lanmetra.thechurchapp.handlers.common;

import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/** Adapters for the framework types in handler and display JSON; other types are left to Gson. */
public final class JsonAdapterFactories {

	private JsonAdapterFactories() {}

	static final TypeAdapter<Uri> URI_ADAPTER = new TypeAdapter<Uri>() {
		@Override
		public void write(JsonWriter out, Uri value) throws IOException {
			// A null Uri is written as JSON null.
			out.value(value == null ? null : value.toString());
		}

		@Override
		public Uri read(JsonReader in) throws IOException {
			// The null token must be consumed with nextNull before returning, or the reader stays
			// on it.
			if (in.peek() == JsonToken.NULL) {
				in.nextNull();
				return null;
			}
			return Uri.parse(in.nextString());
		}
	};

	public static final TypeAdapterFactory DEFAULT_FACTORY = new TypeAdapterFactory() {
		@Override
		@SuppressWarnings("unchecked")
		public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
			// isAssignableFrom also matches the concrete Uri subclasses; null for other types
			// tells Gson to try its next factory.
			return Uri.class.isAssignableFrom(type.getRawType()) ? (TypeAdapter<T>) URI_ADAPTER : null;
		}
	};
}
