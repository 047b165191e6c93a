/*
 * A remote action registered only for the tests, plus helpers that build router requests. Each
 * remote method exercises one router feature through its @RemotingApiMethod flags or parameter
 * types: batching refusal, thrown exceptions, parameter conversion, CallMetadata and CallContext,
 * a runtime type adaptor, multipart file parameters, file and multipart responses, and a skipped
 * response. The test classes use the helpers and the completions list through package-private
 * access.
 */
package com.company.product;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.company.product.direct.dto.FileResponse;
import com.company.product.direct.server.controller.CallContext;
import com.company.product.direct.server.controller.CallMetadata;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.direct.util.serialization.RuntimeTypeAdaptor;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.context.annotation.DependsOn;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** The tests' own action, called as Remoting.TestAction. Created after the router, whose gson must still get its adaptor. */
@Service
@DependsOn("extDirectRouterController")
@RemotingApiAction(value = TestAction.class, typeAdaptors = TestAction.TemperatureAdaptor.class)
public class TestAction {

    /**
     * Records each complete callback from report as success/deleted/exists. It is static and never
     * cleared here, so tests clear it before use.
     */
    static final List<String> completions = new ArrayList<>();

    /** A POST to the router of one call, or of a batch when given several. */
    static MockHttpServletRequestBuilder router(String... calls) {
        // One call is sent bare, so the router answers with one object; several calls are joined
        // into a JSON array, which is a batch. For example, router(a, b) sends "[a,b]".
        String body = calls.length == 1 ? calls[0] : "[" + String.join(",", calls) + "]";
        return post("/c/router").contentType(MediaType.APPLICATION_JSON).content(body);
    }

    static String call(String action, String method, String data, int tid) {
        // data is inserted raw, so it must already be JSON, such as "[\"hi\"]". tid goes out as a
        // number, though responses carry it as a string.
        return "{\"action\":\"" + action + "\",\"method\":\"" + method + "\",\"data\":" + data + ",\"type\":\"rpc\",\"tid\":" + tid + "}";
    }

    @RemotingApiMethod(disableBatching = true)
    public String alone(String text) {
        return text;
    }

    @RemotingApiMethod
    public String fail(String text) {
        // Throws so that tests can check the router's exception response.
        throw new IllegalStateException(text);
    }

    @RemotingApiMethod
    public Integer twice(Integer value) {
        // With a value that cannot be read as an Integer, the conversion fails before this line
        // runs.
        return value * 2;
    }

    @RemotingApiMethod
    public String whoCalls(CallMetadata metadata) {
        // The router fills this parameter; the caller address is the first public X-Forwarded-For
        // entry, or else the remote address.
        return metadata.getCallerAddress();
    }

    @RemotingApiMethod
    public String contextAddress() {
        // Reads the same metadata through the static CallContext, which holds it only while a call
        // is running.
        return CallContext.getCallMetadata().getCallerAddress();
    }

    @RemotingApiMethod
    public Temperature warmer(Temperature temperature) {
        // Both the parameter and the returned value pass through TemperatureAdaptor.
        return new Temperature(temperature.degrees + 1);
    }

    @RemotingApiMethod
    public String describe(String label, File first, File[] rest, CallMetadata metadata) throws IOException {
        // Uploads arrive as temp files, so their original names come from the metadata.
        // compareIndex compares the files' positions in the upload.
        return label + ": " + metadata.getFileOriginalName(first) + "=" + Files.readString(first.toPath())
                + ", " + Arrays.stream(rest).map(metadata::getFileOriginalName).toList()
                + " of " + metadata.getOriginalFiles().size() + ", before: " + (metadata.compareIndex(first, rest[0]) < 0);
    }

    @RemotingApiMethod(killFile = true)
    public File report(CallMetadata metadata) throws IOException {
        // The temp file gets a random name, so setResponseCustomFileName supplies report.txt as
        // the download name.
        File file = File.createTempFile("report", ".tmp");
        Files.writeString(file.toPath(), "report body");
        metadata.setResponseCustomFileName("report.txt");
        // An anonymous subclass overrides complete. exists() is evaluated inside the callback,
        // that is, after the deletion.
        return new FileResponse(file.getPath()) {
            @Override
            public void complete(boolean success, boolean deleted) {
                completions.add(success + "/" + deleted + "/" + exists());
            }
        };
    }

    @RemotingApiMethod(killFile = true, useMultipartResponse = true)
    public Attachment attach(String text) throws IOException {
        Attachment attachment = new Attachment();
        attachment.text = text;
        // With killFile this temp file is sent as the "file" part of the multipart response and
        // then deleted.
        attachment.file = File.createTempFile("attachment", ".tmp");
        Files.writeString(attachment.file.toPath(), "attached " + text);
        return attachment;
    }

    @RemotingApiMethod(skipResponseWrite = true)
    public String nothing() {
        // Returns null; because of skipResponseWrite, the router writes no body at all.
        return null;
    }

    /**
     * Gson writes both fields: text as a string, and file as its name.
     */
    public static class Attachment {
        String text;
        File file;
    }

    public static class Temperature {
        final int degrees;

        Temperature(int degrees) {
            this.degrees = degrees;
        }
    }

    /** Reads and writes a Temperature as "21C". */
    public static class TemperatureAdaptor implements RuntimeTypeAdaptor {
        @Override
        @SuppressWarnings("unchecked")
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            // Returning null tells Gson this factory does not handle the type, so every other type
            // keeps its usual adapter.
            if (type.getRawType() != Temperature.class) {
                return null;
            }
            return (TypeAdapter<T>) new TypeAdapter<Temperature>() {
                @Override
                public void write(JsonWriter out, Temperature value) throws IOException {
                    out.value(value.degrees + "C");
                }

                @Override
                public Temperature read(JsonReader in) throws IOException {
                    // Strips the C and parses what is left, so "21C" gives 21; text without a
                    // number throws NumberFormatException.
                    return new Temperature(Integer.parseInt(in.nextString().replace("C", "")));
                }
            };
        }
    }
}
