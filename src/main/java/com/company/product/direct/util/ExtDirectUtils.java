package com.company.product.direct.util;

import com.company.product.direct.util.serialization.RuntimeTypeAdaptor;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.springframework.util.DigestUtils;

public class ExtDirectUtils {

	/**
	 * Builds the router's Gson with every type adaptor registered. A File, which Java 17 keeps Gson from reading by
	 * reflection, is written as its name: the name of its part in a multipart response.
	 */
	public static Gson createGson(List<RuntimeTypeAdaptor> adaptors) {
		GsonBuilder builder = new GsonBuilder()
				.registerTypeHierarchyAdapter(File.class, (JsonSerializer<File>) (file, type, context) -> new JsonPrimitive(file.getName()));
		for (RuntimeTypeAdaptor adaptor : adaptors) {
			builder.registerTypeAdapterFactory(adaptor);
		}
		return builder.create();
	}

	/** Returns the lower-case hex MD5 of the text's UTF-8 bytes. */
	public static String md5(String text) {
		return DigestUtils.md5DigestAsHex(text.getBytes(StandardCharsets.UTF_8));
	}

	/** Returns the text that the client gets as the message of an exception response, or null. */
	public static String getDescription(Throwable t) {
		return t.getMessage();
	}
}
