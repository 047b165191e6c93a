/*
 * Adapts a Spring MultipartFile to UploadFileInfo by forwarding each method to it. The adapter
 * exposes the client's file name, an input stream, a copy to a target file's path, and the name of
 * the form field that carried the upload.
 */
package com.company.product.direct.server.controller.interfaces;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.springframework.web.multipart.MultipartFile;

public class ServletUploadFileInfo implements UploadFileInfo {

    private final MultipartFile multipartFile;

    public ServletUploadFileInfo(MultipartFile multipartFile) {
        this.multipartFile = multipartFile;
    }

    @Override
    public String getOriginalFilename() {
        return multipartFile.getOriginalFilename();
    }

    @Override
    public InputStream getStream() throws IOException{
        return multipartFile.getInputStream();
    }

    @Override
    public void transferTo(File targetFile) throws IOException {
        multipartFile.transferTo(targetFile.toPath());
    }

    @Override
    public String getFileUploadFieldName() {
        return multipartFile.getName();
    }
}
