/*
 * Lets Gson read and write fields typed ActionHandler or NavigationHandler as type-tagged objects,
 * and sends every other type to JsonAdapterFactories.DEFAULT_FACTORY.
 */
package com.lanmetra.thechurchapp.handlers.common;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Map;

/**
 * Reads a field declared as ActionHandler/NavigationHandler by its "type" (CreateHandler) and
 * writes it with its type; framework types go to JsonAdapterFactories.
 */
public class CommonTypeAdapters implements TypeAdapterFactory {

	public static final TypeAdapterFactory ADAPTER_FACTORY = new CommonTypeAdapters();

	static final TypeAdapter<ActionHandler> HANDLER_ADAPTER = new TypeAdapter<ActionHandler>() {
		@Override
		public void write(JsonWriter out, ActionHandler handler) throws IOException {
			if (handler == null) {
				out.nullValue();
				return;
			}
			// The handler serialises itself through toJson, which uses this factory too, so nested
			// handlers are tagged the same way.
			JsonObject json = JsonParser.parseString(handler.toJson()).getAsJsonObject();
			for (Map.Entry<String, Class<? extends NavigationHandler>> type : NavigationHandler.TYPES.entrySet()) {
				// The class must match exactly: a class missing from TYPES, such as a subclass of
				// a registered one, is written untagged and reads back as null. A class listed
				// twice gets its later name.
				if (type.getValue() == handler.getClass()) json.addProperty("type", type.getKey());
			}
			out.jsonValue(json.toString());
		}

		@Override
		public ActionHandler read(JsonReader in) throws IOException {
			JsonElement json = JsonParser.parseReader(in);
			// Non-object values, JSON null included, read as null.
			return json.isJsonObject() ? ActionHandler.CreateHandler(json.toString()) : null;
		}
	};

	@Override
	@SuppressWarnings("unchecked")
	public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
		Class<?> raw = type.getRawType();
		// Matches only these two declared types, not fields typed as a subclass.
		if (raw == ActionHandler.class || raw == NavigationHandler.class) return (TypeAdapter<T>) HANDLER_ADAPTER;
		return JsonAdapterFactories.DEFAULT_FACTORY.create(gson, type);
	}
}
