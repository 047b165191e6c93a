/*
 * Takes Ext Direct calls posted to /c/router and hands them to the inherited route method, which
 * returns a view name. A plain post goes with its raw body; a multipart post goes without one. The
 * overrides supply the logging that the inherited code calls. Durations go to debug, requests and
 * responses go to info as JSON through the inherited gson field, and failures go to error.
 */
package com.company.product.controller;

import com.company.product.direct.dto.ExtDirectApiRequest;
import com.company.product.direct.dto.ExtDirectApiResponse;
import com.company.product.direct.server.controller.AbstractExtDirectRouterController;
import com.company.product.direct.server.controller.interfaces.ServletWrappedHttpRequest;
import com.company.product.direct.server.controller.interfaces.ServletWrappedHttpResponse;
import com.company.product.direct.server.controller.interfaces.UploadFileInfo;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.util.StreamUtils;
import org.springframework.web.bind.annotation.PostMapping;

@Controller
public class ExtDirectRouterController extends AbstractExtDirectRouterController {

    private static final Logger LOG = LoggerFactory.getLogger(ExtDirectRouterController.class);

    @PostMapping("/c/router")
    public String router(HttpServletRequest request, HttpServletResponse response, Model model) throws IOException {
        ServletWrappedHttpRequest wrappedRequest = new ServletWrappedHttpRequest(request);
        // Only a non-multipart post has its body read, as UTF-8 text. For a multipart post the
        // body stays null, and its fields and files stay reachable through the wrapped request.
        String body = wrappedRequest.isMultipart() ? null : StreamUtils.copyToString(request.getInputStream(), StandardCharsets.UTF_8);
        return route(wrappedRequest, new ServletWrappedHttpResponse(response), model, body);
    }

    @Override
    protected void logRequestDuration(long ms, ExtDirectApiRequest request) {
        LOG.debug("Remoting.{}.{} took {} ms", request.getAction(), request.getMethod(), ms);
    }

    @Override
    protected void logRequestsDuration(long ms, long[] details, ExtDirectApiRequest... requests) {
        // details is printed with Arrays.toString. A batch of two calls taking 45 ms with details
        // 12 and 30 logs "Batch of 2 calls took 45 ms, each [12, 30]".
        LOG.debug("Batch of {} calls took {} ms, each {}", requests.length, ms, Arrays.toString(details));
    }

    @Override
    protected void logRequest(List<UploadFileInfo> uploadedFiles, ExtDirectApiRequest... requests) {
        // The file suffix appears only when uploadedFiles is non-null. It lists each file by the
        // name the client gave it, for example " with files [a.txt, b.png]".
        LOG.info("Ext Direct request {}{}", gson.toJson(requests),
                uploadedFiles == null ? "" : " with files " + uploadedFiles.stream().map(UploadFileInfo::getOriginalFilename).toList());
    }

    @Override
    protected void logResponse(ExtDirectApiResponse... responses) {
        LOG.info("Ext Direct response {}", gson.toJson(responses));
    }

    @Override
    protected void logException(Throwable t) {
        // Passing the throwable as the last argument makes SLF4J log its stack trace as well as
        // the message.
        LOG.error("Ext Direct call failed", t);
    }
}
