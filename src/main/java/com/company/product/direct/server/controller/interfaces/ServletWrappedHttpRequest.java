/*
 * Adapts a servlet request to WrappedHttpRequest, passing each call through to the request.
 * Multipart access depends on whether Spring has already turned the request into a
 * MultipartHttpServletRequest.
 */
package com.company.product.direct.server.controller.interfaces;

import java.util.Collections;
import java.util.Map;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.util.WebUtils;

public class ServletWrappedHttpRequest implements WrappedHttpRequest {

    private final HttpServletRequest request;

    public ServletWrappedHttpRequest(HttpServletRequest request) {
        this.request = request;
    }

    @Override
    public String getHeader(String headerName) {
        return request.getHeader(headerName);
    }

    @Override
    public String getRemoteAddr() {
        return request.getRemoteAddr();
    }

    @Override
    public boolean isSecure() {
        return request.isSecure();
    }

    @Override
    public boolean isMultipart() {
        // Multipart is judged by the request's type, not its Content-Type header. It is true only
        // when Spring's multipart resolution has already wrapped the request.
        return request instanceof MultipartHttpServletRequest;
    }

    @Override
    public Map<String, String[]> getParameterMap() {
        return request.getParameterMap();
    }

    @Override
    public Map<String, MultipartFile> getFileMap() {
        // A non-multipart request gets an empty map instead of null, so callers can iterate
        // without a check. This one is immutable.
        return isMultipart() ? ((MultipartHttpServletRequest) request).getFileMap() : Collections.emptyMap();
    }

    @Override
    public MultiValueMap<String, MultipartFile> getMultiFileMap() {
        // The non-multipart case returns a new, empty, mutable map.
        return isMultipart() ? ((MultipartHttpServletRequest) request).getMultiFileMap() : new LinkedMultiValueMap<>();
    }

    @Override
    public String getCookie(String name) {
        // WebUtils.getCookie returns the first cookie with that name. When there is none, the
        // result is null instead of a value.
        Cookie cookie = WebUtils.getCookie(request, name);
        return cookie == null ? null : cookie.getValue();
    }
}
