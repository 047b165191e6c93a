/*
 * Abstracts the request parts the controller reads: headers, remote address, secure and multipart
 * flags, parameters, uploaded files and cookies by name.
 */
package com.company.product.direct.server.controller.interfaces;

import java.util.Map;

import org.springframework.util.MultiValueMap;
import org.springframework.web.multipart.MultipartFile;

public interface WrappedHttpRequest {

    String getHeader(String headerName);
    String getRemoteAddr();
    boolean isSecure();
    boolean isMultipart();

    Map<String, String[]> getParameterMap();
    Map<String, MultipartFile> getFileMap();
    MultiValueMap<String, MultipartFile> getMultiFileMap();

    String getCookie(String name);

}
