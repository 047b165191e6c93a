/*
 * Covers the two entry points. GET /c/api serves the API descriptor as a script that assigns JSON
 * to Ext.app.REMOTING_API, and POST /c/router answers one call as a JSON object and a batch as an
 * array. It also pins each endpoint's security headers: the descriptor sends HSTS,
 * X-XSS-Protection and nosniff but no Content-Security-Policy, while the router answer carries a
 * strict CSP. The two content types match the script and JSON views declared in Application.
 */
package com.company.product;

import static com.company.product.TestAction.call;
import static com.company.product.TestAction.router;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

@SpringBootTest
@AutoConfigureMockMvc
class ExtDirectStartTest {

    /**
     * The descriptor body starts with this assignment and the rest is JSON, so the prefix is cut
     * off before parsing.
     */
    private static final String API_PREFIX = "Ext.app.REMOTING_API=";

    @Autowired
    private MockMvc mvc;

    @Test
    void apiDescriptorListsTheExampleAction() throws Exception {
        String body = mvc.perform(get("/c/api"))
                .andExpect(status().isOk())
                .andExpect(content().contentType("text/javascript;charset=UTF-8"))
                .andExpect(header().string("Strict-Transport-Security", "max-age=31536000; includeSubDomains"))
                .andExpect(header().string("X-XSS-Protection", "1; mode=block"))
                .andExpect(header().string("X-Content-Type-Options", "nosniff"))
                .andExpect(header().doesNotExist("Content-Security-Policy"))
                .andReturn().getResponse().getContentAsString();
        assertTrue(body.startsWith(API_PREFIX));
        JsonObject api = JsonParser.parseString(body.substring(API_PREFIX.length())).getAsJsonObject();
        // The descriptor points the client at /c/router, under the Remoting namespace, with type
        // remoting.
        assertEquals("/c/router", api.get("url").getAsString());
        assertEquals("Remoting", api.get("namespace").getAsString());
        assertEquals("remoting", api.get("type").getAsString());
        // Maps each listed method name to its len. upload declares two parameters yet is expected
        // with len 1.
        Map<String, Integer> lengths = new HashMap<>();
        for (JsonElement method : api.getAsJsonObject("actions").getAsJsonArray("ExampleService")) {
            lengths.put(method.getAsJsonObject().get("name").getAsString(), method.getAsJsonObject().get("len").getAsInt());
        }
        // Map equality also fails if ExampleService lists any method beyond these three.
        assertEquals(Map.of("echo", 1, "upload", 1, "download", 1), lengths);
    }

    @Test
    void oneCallAnswersItsResult() throws Exception {
        // A single call is answered by a single object that repeats type, tid (as a string),
        // action and method around the result.
        mvc.perform(router(call("ExampleService", "echo", "[\"hi\"]", 1)))
                .andExpect(status().isOk())
                .andExpect(content().contentType("application/json;charset=UTF-8"))
                .andExpect(header().string("Content-Security-Policy", "default-src 'none'; frame-ancestors 'none'"))
                .andExpect(header().string("X-Content-Type-Options", "nosniff"))
                .andExpect(jsonPath("$.type").value("rpc"))
                .andExpect(jsonPath("$.tid").value("1"))
                .andExpect(jsonPath("$.action").value("ExampleService"))
                .andExpect(jsonPath("$.method").value("echo"))
                .andExpect(jsonPath("$.result").value("hi"));
    }

    @Test
    void batchAnswersEachCallInOrder() throws Exception {
        // Two calls give an array of two in the order they were sent, each matched back by its
        // tid.
        mvc.perform(router(call("ExampleService", "echo", "[\"hi\"]", 1), call("ExampleService", "echo", "[\"ho\"]", 2)))
                .andExpect(jsonPath("$.length()").value(2))
                .andExpect(jsonPath("$[0].tid").value("1"))
                .andExpect(jsonPath("$[0].result").value("hi"))
                .andExpect(jsonPath("$[1].tid").value("2"))
                .andExpect(jsonPath("$[1].result").value("ho"));
    }
}
