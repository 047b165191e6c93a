/*
 * Drives the router's file handling through MockMvc: multipart uploads passed into a remote
 * method, a file result sent as a download and then deleted, a multipart response carrying a
 * call's fields and its file, and a method whose response is skipped. Requests come from
 * TestAction's shared helpers or the local upload builder. Status, headers and body text are
 * compared exactly, so any change to header values or part layout in the router breaks these
 * tests.
 */
package com.company.product;

import static com.company.product.TestAction.call;
import static com.company.product.TestAction.router;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import jakarta.servlet.ServletException;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockMultipartHttpServletRequestBuilder;

@SpringBootTest
@AutoConfigureMockMvc
class ExtDirectFilesTest {

    @Autowired
    private MockMvc mvc;

    /**
     * Builds a multipart POST with three parts all named "files" (a.txt, b.txt, c.txt) plus the
     * action, method and tid fields. Callers add type and data, so leaving them out shows how the
     * router treats a missing field.
     */
    private static MockMultipartHttpServletRequestBuilder upload(String method) {
        return (MockMultipartHttpServletRequestBuilder) multipart("/c/router")
                .file(new MockMultipartFile("files", "a.txt", "text/plain", "first".getBytes()))
                .file(new MockMultipartFile("files", "b.txt", "text/plain", "second".getBytes()))
                .file(new MockMultipartFile("files", "c.txt", "text/plain", "third".getBytes()))
                .param("action", "TestAction").param("method", method).param("tid", "5");
    }

    @Test
    void multipartUploadHandsFilesAndMetadataToTheMethod() throws Exception {
        // describe takes label, first, rest and metadata: data fills label, the first upload fills
        // first and the other two fill rest. The result reads "label: a.txt=first, [b.txt, c.txt]
        // of 3, before: true", where the names come from the metadata, 3 is the count of original
        // files, and before is true because a.txt is indexed ahead of b.txt.
        mvc.perform(upload("describe").param("type", "rpc").param("data", "[\"label\"]"))
                .andExpect(jsonPath("$.tid").value("5"))
                .andExpect(jsonPath("$.result").value("label: a.txt=first, [b.txt, c.txt] of 3, before: true"));

        // Without type the request fails, and MockMvc rethrows the failure as a ServletException
        // whose message names the missing 'type' parameter.
        ServletException refused = assertThrows(ServletException.class, () -> mvc.perform(upload("describe")));
        assertTrue(refused.getMessage().contains("'type' is not present in request"));
    }

    @Test
    void fileResultIsSentThenDeletedAndCompleted() throws Exception {
        // completions is static and shared by the whole test run, so it is cleared first to count
        // only this call's callback.
        TestAction.completions.clear();
        // report sets the custom name report.txt, which appears in Content-Disposition in place of
        // the temp file's random name; the octet-stream type and cache headers are matched
        // verbatim.
        mvc.perform(router(call("TestAction", "report", "[]", 6)))
                .andExpect(status().isOk())
                .andExpect(content().string("report body"))
                .andExpect(content().contentType("application/octet-stream;charset=utf-8"))
                .andExpect(header().string("Content-Disposition", "attachment; filename=report.txt"))
                .andExpect(header().string("Cache-Control", "no-store, no-cache, must-revalidate, pre-check=0"))
                .andExpect(header().string("Pragma", "no-cache"));
        // A single entry "true/true/false" means complete ran once, with success and deleted both
        // true, and exists() already false, so the killFile deletion happened before the callback.
        assertEquals(List.of("true/true/false"), TestAction.completions);

        // A batch containing a call to the file-returning download method fails as a whole with
        // "file responses are not supported" rather than getting a per-call exception.
        ServletException refused = assertThrows(ServletException.class, () -> mvc.perform(
                router(call("ExampleService", "echo", "[\"hi\"]", 1), call("ExampleService", "download", "[\"text\"]", 2))));
        assertTrue(refused.getMessage().contains("file responses are not supported"));
    }

    @Test
    void multipartResponseCarriesTheCallAndItsFiles() throws Exception {
        // attach uses useMultipartResponse, so the answer is multipart/form-data with a boundary;
        // the actual type is printed if the check fails.
        MockHttpServletResponse response = mvc.perform(router(call("TestAction", "attach", "[\"note\"]", 7))).andReturn().getResponse();
        assertTrue(response.getContentType().startsWith("multipart/form-data; boundary="), response.getContentType());
        String body = response.getContentAsString();
        // The file part is named after the Attachment field "file", and its filename is the temp
        // file's name (attachment, digits, .tmp). Group 1 captures that name for the checks below.
        Matcher file = Pattern.compile("name=\"file\"; filename=\"(attachment\\d+\\.tmp)\"\r\nContent-Type: application/octet-stream\r\n\r\nattached note\r\n").matcher(body);
        assertTrue(file.find(), body);
        // Each response field is its own form part: message, where and cause are present but empty
        // on success. data is the JSON result, in which the File field is written as its name by
        // the File serializer in ExtDirectUtils.createGson.
        Map<String, String> parts = Map.of("action", "TestAction", "method", "attach", "type", "rpc", "tid", "7", "message", "", "where", "", "cause", "",
                "data", "{\"text\":\"note\",\"file\":\"" + file.group(1) + "\"}");
        parts.forEach((name, value) -> assertTrue(body.contains("name=\"" + name + "\"\r\n\r\n" + value + "\r\n"), name));
        // killFile applies to multipart responses too: once the response is written, the temp file
        // is gone from the default temp directory.
        assertFalse(new File(System.getProperty("java.io.tmpdir"), file.group(1)).exists());
    }

    @Test
    void skippedResponseHasAnEmptyBody() throws Exception {
        // With skipResponseWrite the router writes nothing, so the status is 200 and the body
        // empty.
        mvc.perform(router(call("TestAction", "nothing", "[]", 8)))
                .andExpect(status().isOk())
                .andExpect(content().string(""));
    }
}
