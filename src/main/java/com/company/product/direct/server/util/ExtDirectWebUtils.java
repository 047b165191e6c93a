/*
 * Serves the HTTP side of remote calls: it streams a file download with no-cache and attachment
 * headers, picks a client address for a request, and turns a request payload (a JSON array, a
 * single JSON object or a string array) into typed method arguments with Gson. For downloads,
 * sendFile runs prepareFileResponse and then copy, and compares the byte count copy returns
 * against the file length. For arguments, getTemporaryDto classifies the payload, and its flags,
 * string array and parameter count are the inputs extractJsonInput and extractStringInput take,
 * with inputReadPoint choosing which parameter is read.
 */
package com.company.product.direct.server.util;

import com.company.product.direct.dto.TemporaryUtilDto;
import com.company.product.direct.server.controller.interfaces.WrappedHttpRequest;
import com.company.product.direct.server.controller.interfaces.WrappedHttpResponse;
import com.company.product.direct.util.ExtDirectHttpUtils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class ExtDirectWebUtils {
	/**
	 * Each copy call allocates one 16 KiB buffer, so larger streams are moved in repeated reads.
	 */
	private static final int COPY_BUFFER_SIZE = 1024 * 16;
	/**
	 * The value InputStream.read returns once the stream is exhausted.
	 */
	private static final int EOF = -1;

	/**
	 * These constants are compared and returned by getAddressFromRequest.
	 */
	public static final String LOCALHOST = "127.0.0.1";
	public static final String IPV6_DEFAULT = "0:0:0:0:0:0:0:1";
	public static final String FIREFOX = "Firefox";

	/**
	 * Used whenever no type is given or stream detection returns null.
	 */
	private static final String APPLICATION_OCTET_STREAM = "application/octet-stream; charset=utf-8";

	/**
	 * No file is passed here, so no Content-Length is set and the caller writes the body itself.
	 */
	public static void prepareFileResponse(WrappedHttpResponse response, WrappedHttpRequest request, String fileDisplayName) {
		prepareFileResponse(response, request, fileDisplayName, null, APPLICATION_OCTET_STREAM, true);
	}

	public static void prepareFileResponse(WrappedHttpResponse response, WrappedHttpRequest request, String fileDisplayName, File file) {
		prepareFileResponse(response, request, fileDisplayName, file, APPLICATION_OCTET_STREAM, true);
	}

	private static void prepareFileResponse(WrappedHttpResponse response, WrappedHttpRequest request, String fileDisplayName, File file, String mimeContentType, boolean sendAsAttachment) {
		// Reset runs before any header is set below, so it cannot discard them.
		response.reset();

		response.setContentType(mimeContentType);

		//Ensure client does not cache data
		response.setHeader("Expires", "Thu, 25 Nov 1981 08:52:00 GMT");
		response.setHeader("Cache-Control", "no-store, no-cache, must-revalidate, pre-check=0");
		// Pragma is omitted for IE 6-8 over HTTPS
		if (!request.isSecure() || !isIe678(request)) {
			response.setHeader("Pragma", "no-cache");
		}

		if (sendAsAttachment) {
			//Add file name as attachment
			try {
				// For example "my report.pdf" encodes to "my+report.pdf" and becomes "my
				// report.pdf" below, while a non-ASCII character such as "ä" stays percent-encoded
				// as "%C3%A4"; the resulting name is not quoted.
				String encoded = URLEncoder.encode(fileDisplayName, StandardCharsets.UTF_8);
				encoded = encoded.replace("+", " ");	//URLEncoder encodes spaces as '+'
				response.setHeader("Content-Disposition", "attachment; filename=" + encoded);
			} catch (Exception e) {
				e.printStackTrace();
				// Fallback sends the raw display name, quoted.
				response.setHeader("Content-Disposition", "attachment; filename=\"" + fileDisplayName + "\"");
			}
		}
		if (file != null) {
			// The length is read here, before streaming; sendFile reads it again afterwards to
			// check the transfer.
			response.setContentLength(file.length());
		}
		response.setHeader("Connection", "close");
	}

	public static void sendFile(WrappedHttpResponse response, WrappedHttpRequest request, File file, boolean autodetectMimeType, boolean sendAsAttachment) throws IOException {
		String mimeContentType = null;
		if (autodetectMimeType) {
			// Detection reads only the leading bytes of the file and yields null for unknown
			// content.
			mimeContentType = detectContentType(file.toPath());
		}
		if (mimeContentType == null) {
			//Default
			mimeContentType = APPLICATION_OCTET_STREAM;
		}

		// The file's own name becomes the download name.
		sendFile(response, request, file.getName(), file, mimeContentType, sendAsAttachment);
	}

	public static void sendFile(WrappedHttpResponse response, WrappedHttpRequest request, String fileDisplayName, File file) throws IOException {
		sendFile(response, request, fileDisplayName, file, APPLICATION_OCTET_STREAM, true);
	}

	private static void sendFile(WrappedHttpResponse response, WrappedHttpRequest request, String fileDisplayName, File file, String mimeContentType, boolean sendAsAttachment) throws IOException {
		// Checked before prepareFileResponse, so a missing file leaves the response untouched.
		if (file == null) {
			throw new IOException("no file to send");
		}

		prepareFileResponse(response, request, fileDisplayName, file, mimeContentType, sendAsAttachment);
		// Try-with-resources closes both the file stream and the response output stream, even on
		// failure.
		try (FileInputStream inputStream = new FileInputStream(file);
		     OutputStream outputStream = response.getOutputStream()) {
			long size = file.length();
			long transferred = copy(inputStream, outputStream);
			// Content-Length has already been set from an earlier reading, so a file that changes
			// size during transfer surfaces here as an IOException after its bytes were written.
			if (size != transferred) {
				throw new IOException("transferred size (" + transferred + ") is not equal file size (" + size + ")");
			}
			// Flushed inside the try, before the output stream is closed.
			response.flushBuffer();
		}
	}

	private static boolean isIe678(WrappedHttpRequest request) {
		String agent = request.getHeader("user-agent");
		// Substring match: "MSIE 7.0" matches, while "MSIE 9.0" and "MSIE 10.0" do not.
		return agent != null && (agent.contains("MSIE 8.") || agent.contains("MSIE 7.") || agent.contains("MSIE 6."));
	}

	public static String getAddressFromRequest(WrappedHttpRequest request) {
		String forwardedFor = request.getHeader("X-Forwarded-For");
		if (forwardedFor != null) {
			forwardedFor = ExtDirectHttpUtils.findNonPrivateIpAddress(forwardedFor);
			// A null or empty result falls through to the checks below.
			if (forwardedFor != null && !forwardedFor.isEmpty()) {
				return forwardedFor;
			}
		}
		String ua = request.getHeader("user-agent");
		if (ua != null && ua.contains(FIREFOX) && request.getRemoteAddr().equals(LOCALHOST)) {
			//Local Firefox connection: report the IPv6 loopback address
			return IPV6_DEFAULT;
		}
		return request.getRemoteAddr();
	}

	/**
	 * Neither stream is flushed or closed here; the count is a long so totals past 2 GiB do not
	 * overflow.
	 */
	public static long copy(InputStream input, OutputStream output) throws IOException {
		byte[] buffer = new byte[COPY_BUFFER_SIZE];
		long count = 0;
		int n;
		while (EOF != (n = input.read(buffer))) {
			output.write(buffer, 0, n);
			count += n;
		}
		return count;
	}

	public static TemporaryUtilDto getTemporaryDto(Object data) {
		boolean isJsonObjectInput = data instanceof JsonObject;
		boolean isJsonArrayInput = data instanceof JsonArray;
		String[] arrayStr = data instanceof String[] ? (String[]) data : null;

		// JsonArray of 3 gives 3, String[] of 2 gives 2, a JsonObject gives 1, anything else (null
		// included) gives 0.
		int parameterCount = isJsonArrayInput ? ((JsonArray) data).size() : arrayStr != null ? arrayStr.length : isJsonObjectInput ? 1 : 0;

		return new TemporaryUtilDto(isJsonObjectInput, isJsonArrayInput, arrayStr, parameterCount);
	}

	public static Object extractJsonInput(boolean isJsonArrayInput, int parameterCount, int inputReadPoint, Object data, final Class parameterType, Gson gson) {
		JsonElement el;
		if (isJsonArrayInput) {
			// Reading past the array's end yields a null element, which Gson turns into a null
			// argument.
			if (inputReadPoint >= ((JsonArray) data).size()) {
				el = null;
			} else {
				el = ((JsonArray) data).get(inputReadPoint);
			}
		} else {
			//If data is a JsonObject, then there can only be a single parameter
			el = inputReadPoint < parameterCount ? (JsonElement) data : null;
		}

		// Only parameter types whose canonical name does not start with "com." are unwrapped, to
		// the value of the object's first entry: {"id":5} for a Long parameter yields 5. An empty
		// object makes next() throw NoSuchElementException.
		if (el != null && el instanceof JsonObject && !parameterType.getCanonicalName().startsWith("com.")) {	//Process non-entity JsonObject types here
			//Unpack first Json element = single parameter sent to the server from Ext
			el = ((JsonObject) el).entrySet().iterator().next().getValue();
		}

		final Object paramValue;
		// Generics are erased, so any List parameter is decoded as a list of strings whatever its
		// declared element type.
		if (List.class.equals(parameterType)) {
			paramValue = gson.fromJson(el, new TypeToken<ArrayList<String>>() {
			}.getType());
		} else {
			paramValue = gson.fromJson(el, parameterType);
		}

		return paramValue;
	}

	/**
	 * inputReadPoint must be below arrayStr.length. Only the boxed types match the branches below;
	 * a primitive such as long.class falls through to Gson.
	 */
	public static Object extractStringInput(String[] arrayStr, int inputReadPoint, final Class parameterType, Gson gson) {

		final String str = arrayStr[inputReadPoint];
		final Object paramValue;
		if (parameterType.equals(String.class)) {
			paramValue = str;
		} else if (parameterType.equals(Long.class)) {
			// Long.valueOf and Integer.valueOf throw NumberFormatException on non-numeric text,
			// whereas Boolean.valueOf yields false for anything but "true" in any case.
			paramValue = Long.valueOf(str);
		} else if (parameterType.equals(Integer.class)) {
			paramValue = Integer.valueOf(str);
		} else if (parameterType.equals(Boolean.class)) {
			paramValue = Boolean.valueOf(str);
		} else if (List.class.equals(parameterType)) {
			paramValue = gson.fromJson(str, new TypeToken<ArrayList<String>>() {
			}.getType());
		} else {
			paramValue = gson.fromJson(str, parameterType);
		}

		return paramValue;
	}

	private static String detectContentType(Path path) throws IOException {
		// guessContentTypeFromStream needs mark/reset, which BufferedInputStream supplies.
		try (InputStream is = new BufferedInputStream(new FileInputStream(path.toFile()))) {
			return URLConnection.guessContentTypeFromStream(is);
		}
	}
}
