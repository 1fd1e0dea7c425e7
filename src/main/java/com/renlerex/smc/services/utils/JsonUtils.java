/*
 * Static Gson helpers that write objects to JSON files and read them back from files, streams or
 * strings. File and stream I/O always uses the UTF-8 charset from Charsets. Each call builds its
 * own Gson instance, so no configuration is shared between calls. Two serializers round Double and
 * Float values to three decimals; they apply only to a Gson that registers them.
 */
package com.renlerex.smc.services.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.renlerex.util.extensions.ExtensionInterface;

import lombok.SneakyThrows;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.RoundingMode;

@ExtensionInterface
public final class JsonUtils {
	
	private JsonUtils() {
	}
	
    @SneakyThrows
    public static void saveToFile(File dst, Object obj, boolean pretty) {
    	// Try-with-resources closes the writer, which flushes and closes the file; an existing
    	// file is truncated, and I/O errors escape unchecked through SneakyThrows.
    	try(OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(dst), Charsets.UTF8_CHARSET)) {
    		GsonBuilder builder = new GsonBuilder();
    		if (pretty) {
    			builder.setPrettyPrinting();
    		}
    		Gson gson = builder.create();
    		gson.toJson(obj, out);
    	}
    }    
	
    @SneakyThrows
    public static <T> T readFromFile(File src, Class<T> targetClass) {
    	
    	// A missing or unreadable file raises FileNotFoundException or an IOException, which is
    	// rethrown unchecked.
    	try(InputStreamReader in = new InputStreamReader(new FileInputStream(src), Charsets.UTF8_CHARSET)) {
    		Gson gson = new GsonBuilder().setPrettyPrinting().create();
    		return gson.fromJson(in, targetClass);
    	}
    }
	
    @SneakyThrows
    public static <T> T readFromStream(InputStream inputStream, Class<T> targetClass) {
    	// Closing the reader also closes the caller's stream, so the stream cannot be reused after
    	// this call.
    	try(InputStreamReader in = new InputStreamReader(inputStream, Charsets.UTF8_CHARSET)) {
    		Gson gson = new GsonBuilder().setPrettyPrinting().create();
    		return gson.fromJson(in, targetClass);
    	}
    }
	
    /**
     * Serializes the given object to JSON
     */
    public static String toJson(Object src) {
    	Gson gson = new GsonBuilder().create();
    	return gson.toJson(src);
	}
	
	/**
	 * Deserializes the given JSON to an object
	 */
	public static <T> T fromJson(String src, Class<T> targetClass) {
    	// Gson returns null for an empty or whitespace-only input string.
    	Gson gson = new GsonBuilder().create();
    	return gson.fromJson(src, targetClass);
	}

    /**
     * Serializer that limits Double objects to 3 decimal places
     */
    public static class GsonDoubleSerializer implements JsonSerializer<Double> {
        @Override
        public JsonElement serialize(Double d, Type type, JsonSerializationContext context) {
        	// BigDecimal(double) takes the exact binary value, so a decimal that looks like a
        	// halfway case may round down; 1.23456 becomes 1.235.
        	BigDecimal bd = new BigDecimal(d.doubleValue()).setScale(3, RoundingMode.HALF_UP);
    		return new JsonPrimitive(bd.doubleValue());
    	}
    }

    /**
     * Serializer that limits Float objects to 3 decimal places
     */
    public static class GsonFloatSerializer implements JsonSerializer<Float> {
        @Override
        public JsonElement serialize(Float f, Type type, JsonSerializationContext context) {
        	// The float is widened exactly to a double, rounded to three places, then narrowed
        	// back to the nearest float.
        	BigDecimal bd = new BigDecimal(f.floatValue()).setScale(3, RoundingMode.HALF_UP);
    		return new JsonPrimitive(bd.floatValue());
    	}
    }
}
