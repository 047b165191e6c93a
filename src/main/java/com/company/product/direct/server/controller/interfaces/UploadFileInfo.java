/*
 * Abstracts an uploaded file: its client name, its content as a stream or a file copy, and its
 * form field.
 */
package com.company.product.direct.server.controller.interfaces;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public interface UploadFileInfo {

    String getOriginalFilename();
    InputStream getStream() throws IOException;
    void transferTo(File targetFile) throws IOException;
    String getFileUploadFieldName();

}
