/*
 * Holds what one call carries besides its payload: the raw request and response objects, the
 * caller's address, the uploaded files, and a map from each stored File back to its uploaded name.
 * compareIndex reads both the map and the upload list to order stored files by upload position, so
 * addOriginalFileName and setOriginalFiles must have run before it.
 */
package com.company.product.direct.server.controller;

import com.company.product.direct.server.controller.interfaces.UploadFileInfo;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CallMetadata {

    private final Object request;
    private final String callerAddress;
    private Map<File, String> originalFileNameMap;
    private List<UploadFileInfo> originalFiles;
    private final Object response;
    private String responseCustomFileName;

    public CallMetadata(Object request, Object response, String callerAddress) {
        this.request = request;
        this.response = response;
        this.callerAddress = callerAddress;
        this.originalFileNameMap = Collections.emptyMap();
    }

    public CallMetadata setOriginalFiles(List<UploadFileInfo> originalFiles) {
        this.originalFiles = originalFiles;
        return this;
    }

    public void addOriginalFileName(File file, String name) {
        // Compares by reference with the shared immutable empty map, so the first add swaps in a
        // HashMap; calling put on the empty map would throw.
        if (originalFileNameMap == Collections.<File, String>emptyMap()) {
            originalFileNameMap = new HashMap<>(1);
        }
        originalFileNameMap.put(file, name);
    }

    public List<UploadFileInfo> getOriginalFiles() {
        return originalFiles;
    }

    public Object getRequest() {
        return request;
    }

    public Object getResponse() {
        return response;
    }

    public String getCallerAddress() {
        return callerAddress;
    }

    public String getCallIdentifier() {
        return getCallerAddress();
    }

    public String getFileOriginalName(File file) {
        if (file == null) return null;
        return originalFileNameMap.get(file);
    }

    public String getResponseCustomFileName() {
        return responseCustomFileName;
    }

    public void setResponseCustomFileName(String responseCustomFileName) {
        this.responseCustomFileName = responseCustomFileName;
    }

    /**
     * Compares the positions at which each file's original name appears in originalFiles. A name
     * with no match counts as position 0, and a later match overwrites an earlier one. Example:
     * names found at positions 2 and 0 give 2, so file1 sorts after file2.
     */
    public int compareIndex(File file1, File file2) {
        String fileOriginalName1 = getFileOriginalName(file1);
        String fileOriginalName2 = getFileOriginalName(file2);

        int index1 = 0;
        int index2 = 0;

        for (int i = 0; i < originalFiles.size(); i++) {
            if (fileOriginalName1.equals(originalFiles.get(i).getOriginalFilename())) {
                index1 = i;
            } else if (fileOriginalName2.equals(originalFiles.get(i).getOriginalFilename())) {
                index2 = i;
            }
        }
        return index1 - index2;
    }
}
