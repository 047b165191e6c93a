/*
 * Routes remoting calls arriving over HTTP to server methods and turns their results into
 * responses. route sorts each call into one of three shapes: a JSON body holding one request
 * object, a JSON body holding a batch array, or a multipart form with uploads. Each request is
 * validated, then its arguments are bound from the JSON data section, uploaded temp files and call
 * metadata, and it is dispatched through the remoting support service. Results become JSON that
 * route hands to the "stub" view, or are streamed straight out as a file or multipart body, in
 * which case null is returned. State shared across calls is the Gson built after context refresh,
 * the sid and disallowed-client settings, and the static debug logging flags.
 */
package com.company.product.direct.server.controller;

import com.company.product.direct.dto.ExtDirectApiRequest;
import com.company.product.direct.dto.ExtDirectApiResponse;
import com.company.product.direct.dto.FileResponse;
import com.company.product.direct.dto.TemporaryUtilDto;
import com.company.product.direct.server.controller.interfaces.ServletUploadFileInfo;
import com.company.product.direct.server.controller.interfaces.UploadFileInfo;
import com.company.product.direct.server.controller.interfaces.WrappedHttpRequest;
import com.company.product.direct.server.controller.interfaces.WrappedHttpResponse;
import com.company.product.direct.server.rpc.RemotingSupportService;
import com.company.product.direct.server.rpc.exceptions.ExtDirectSupportInvalidParameterValueException;
import com.company.product.direct.server.rpc.exceptions.ExtDirectSupportInvocationException;
import com.company.product.direct.server.rpc.exceptions.ExtDirectSupportNoSuchSignatureException;
import com.company.product.direct.server.rpc.model.RemotingMethod;
import com.company.product.direct.server.util.ExtDirectWebUtils;
import com.company.product.direct.server.util.web.AddHeaderAware;
import com.company.product.direct.server.util.web.HttpHeaderUtils;
import com.company.product.direct.util.ExtDirectUtils;
import com.company.product.direct.util.serialization.RuntimeTypeAdaptor;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.AuthenticationCredentialsNotFoundException;
import org.springframework.ui.Model;
import org.springframework.util.MultiValueMap;
import org.springframework.web.multipart.MultipartFile;

/**
 * Subclasses must implement the five logging hooks and may override onNewRequest,
 * onNewRequestBatch, dispatchMethod, getErrorDescription, sendFile and createTempFile.
 */
public abstract class AbstractExtDirectRouterController extends AbstractExtDirectController {

    /**
     * Supplies method lookup, method metadata, existence and batching checks, dispatch, and the
     * type adaptors used to build gson.
     */
    @Autowired
    protected RemotingSupportService remotingSupportService;

    /**
     * Key of the arguments payload, used both inside JSON request objects and as a multipart form
     * parameter.
     */
    private static final String DATA_SECTION = "data";

    /**
     * When true, every request must carry a sid matching the MD5 of its action, method and tid;
     * see validateRequest.
     */
    private boolean enforceSid = false;
    /**
     * Client names whose requests are rejected; compound checks and updates also lock on the set
     * itself.
     */
    private final Set<String> disallowedClients = Collections.synchronizedSet(new HashSet<>(4));

    /**
     * Static, so these flags apply to every controller instance; request and response logging
     * happens only when both are true.
     */
    private static volatile boolean debugMode = false;
    private static volatile boolean logApiRequestsInDebugMode = false;

    /**
     * Null until init runs; used for all request parsing and response serialization.
     */
    protected Gson gson;

    /**
     * These texts are sent to clients as the message of error responses.
     */
    private static final String TEXT_INVALID_LICENSE = "The API access is not licensed. Please contact support.";
    private static final String TEXT_NO_METHOD = "No such action or method exist.";
    private static final String TEXT_INVALID_CLIENT = "The application your are using is not licensed. Please contact support.";
    private static final String TEXT_BATCHING_NOT_ALLOWED = "Batching is not allowed.";
    private static final String TEXT_INTERNAL_ERROR = "Internal error.";

    /**
     * Runs on every context refresh, so a later refresh rebuilds gson from the adaptors the
     * remoting service holds at that point.
     */
    @EventListener(ContextRefreshedEvent.class) // after every action bean has registered its type adaptors
    private void init() {
        List<RuntimeTypeAdaptor> adaptors = remotingSupportService.getTypeAdaptors();

        // thread safe
        gson = ExtDirectUtils.createGson(adaptors);
    }

    /**
     * Adds content-security-policy, strict-transport-security and XSS-protection headers to each
     * routed response.
     */
    @Override
    protected void addSecurityHeaders(AddHeaderAware response) {
        HttpHeaderUtils.addStrictContentSecurityPolicyHeader(response);
        HttpHeaderUtils.addStrictTransportSecurityHeader(response);
        HttpHeaderUtils.addXssProtectionHeaders(response);
    }

    /**
     * Returns the view name "stub" with the response text in model attribute "response", or null
     * when the result was already written directly to the HTTP response.
     */
    protected String route(WrappedHttpRequest request, WrappedHttpResponse response, Model model, String body) {
        addSecurityHeaders(response::addHeader);

        String responseText;
        // The metadata object is handed to CallMetadata parameters and to CallContext; for
        // multipart calls it also records the uploads.
        CallMetadata callMetadata = new CallMetadata(request, response, ExtDirectWebUtils.getAddressFromRequest(request));
        // multipart checking
        //noinspection DataFlowIssue
        if (request.isMultipart()) { // multipart call
            MultiValueMap<String, MultipartFile> rawFiles = request.getMultiFileMap();

            List<UploadFileInfo> files = new ArrayList<>();
            // Flattens uploads from every form field into one list with field names dropped, so
            // File parameters receive files in the order this loop yields them.
            for (Map.Entry<String, List<MultipartFile>> entry : rawFiles.entrySet()) {
                for (MultipartFile multipartFile : entry.getValue()) {
                    files.add(new ServletUploadFileInfo(multipartFile));
                }
            }
            callMetadata.setOriginalFiles(files);
            responseText = routeMultipart(request.getParameterMap(), files, callMetadata);
        } else { // plain text call != multipart HTTP call
            responseText = routePlain(body, callMetadata);
        }
        // Null means processResponse already streamed a file or multipart body, so no view is
        // rendered.
        if (responseText == null) {
            return null;
        }
        //noinspection DataFlowIssue
        model.addAttribute("response", responseText);

        // process stub
        return "stub";
    }

    /**
     * @param body - request body
     * @return null - means a special response was written
     */
    protected String routePlain(String body, CallMetadata callMetadata) {
        String stringResponse;
        // Precondition: the body must be non-null; a leading '[' marks an array of requests, and
        // any other body is parsed as a single request object.
        if (body == null) {
            throw new RuntimeException("null HTTP request body is not supported");
        }
        long processingStart = System.currentTimeMillis();
        // A one-element array still takes this path, but isBatchRequest is false for it, so the
        // batching restriction applies only from two requests up.
        if (body.charAt(0) == '[') {
            ExtDirectApiRequest[] requests;
            try {
                // Parse failures produce an error response with no request identity, since no
                // action or tid could be read.
                requests = gson.fromJson(body, ExtDirectApiRequest[].class);
            } catch (Throwable t) {
                return gson.toJson(handleException(t));
            }
            ExtDirectApiResponse[] responses = new ExtDirectApiResponse[requests.length];
            long[] requestDuration = new long[requests.length];
            // The body is parsed again as raw JSON so each request's data section stays untyped;
            // processRequest converts it per parameter using the target method's signature.
            JsonArray allDataSections = JsonParser.parseString(body).getAsJsonArray();
            if (debugMode && logApiRequestsInDebugMode) {
                logRequest(callMetadata.getOriginalFiles(), requests);
            }
            boolean isBatchRequest = requests.length > 1;
            onNewRequestBatch(requests);
            for (int i = 0, requestsLength = requests.length; i < requestsLength; i++) {
                long requestStart = System.currentTimeMillis();
                // Index i of the raw array matches requests[i] because both come from the same
                // body.
                responses[i] = processRequest(requests[i], allDataSections.get(i).getAsJsonObject().get(DATA_SECTION), null, callMetadata, isBatchRequest); // data section will be object or array
                // A batch is serialized as one JSON array, so a file result cannot be streamed
                // here and aborts the whole batch with an exception.
                if (responses[i].getData() instanceof FileResponse || responses[i].getData() instanceof File) {
                    throw new RuntimeException("file responses are not supported");
                }
                // Each duration goes to the per-request log and is collected for the total batch
                // log.
                requestDuration[i] = System.currentTimeMillis() - requestStart;
                logRequestDuration(requestDuration[i], requests[i]);
            }
            logRequestsDuration(System.currentTimeMillis() - processingStart, requestDuration, requests);
            if (debugMode && logApiRequestsInDebugMode) {
                logResponse(responses);
            }
            // Batch responses bypass processResponse, so multipart responses and skipResponseWrite
            // have no effect here.
            stringResponse = gson.toJson(responses);
        } else {
            ExtDirectApiRequest extRequest;
            try {
                extRequest = gson.fromJson(body, ExtDirectApiRequest.class);
            } catch (Throwable t) {
                return gson.toJson(handleException(t));
            }
            // onNewRequest runs only after a successful parse and before validation.
            onNewRequest(extRequest);
            JsonObject obj = JsonParser.parseString(body).getAsJsonObject();
            JsonElement dataSection = obj.get(DATA_SECTION); // may be object or array
            if (debugMode && logApiRequestsInDebugMode) {
                logRequest(callMetadata.getOriginalFiles(), extRequest);
            }
            ExtDirectApiResponse response = processRequest(extRequest, dataSection, null, callMetadata, false);
            // processResponse may stream a file or multipart body and return null, which route
            // passes on.
            stringResponse = processResponse(callMetadata, extRequest, response);
            logRequestDuration(System.currentTimeMillis() - processingStart, extRequest);
            if (debugMode && logApiRequestsInDebugMode) {
                logResponse(response);
            }
        }

        return stringResponse;
    }

    /**
     * Envelope fields come from form parameters, and the data section, when present, must be a
     * JSON array string in the first "data" value.
     */
    protected String routeMultipart(Map<String, String[]> parameters, List<UploadFileInfo> files, CallMetadata callMetadata) {
        ExtDirectApiRequest extRequest = extractRequest(parameters);
        JsonArray array = null;
        String[] data = parameters.get(DATA_SECTION);
        // Absent or empty data leaves array null, so only uploads and CallMetadata can be bound.
        if (data != null && data.length > 0 && !data[0].isEmpty()) {
            array = JsonParser.parseString(data[0]).getAsJsonArray();
        }

        if (debugMode && logApiRequestsInDebugMode) {
            logRequest(files, extRequest);
        }
        // Multipart calls are handled one at a time, so the batching restriction is not applied.
        ExtDirectApiResponse response = processRequest(extRequest, array, files, callMetadata, false);
        String stringResponse = processResponse(callMetadata, extRequest, response);

        if (debugMode && logApiRequestsInDebugMode) {
            logResponse(response);
        }
        return stringResponse;
    }

    /**
     * Each of action, method, tid and type must appear exactly once or a RuntimeException is
     * thrown; sid and client are optional and ignored when repeated.
     */
    private ExtDirectApiRequest extractRequest(Map<String, String[]> parameters) {
        String[] actionParameter = parameters.get("action");
        String[] methodParameter = parameters.get("method");
        String[] transactionIdParameter = parameters.get("tid");
        String[] typeParameter = parameters.get("type");

        if (actionParameter == null || actionParameter.length != 1) {
            throw new RuntimeException("'action' is not present in request");
        }
        if (methodParameter == null || methodParameter.length != 1) {
            throw new RuntimeException("'method' is not present in request");
        }
        if (transactionIdParameter == null || transactionIdParameter.length != 1) {
            throw new RuntimeException("'tid' is not present in request");
        }
        if (typeParameter == null || typeParameter.length != 1) {
            throw new RuntimeException("'type' is not present in request");
        }

        ExtDirectApiRequest extRequest = new ExtDirectApiRequest()
                .setAction(actionParameter[0])
                .setMethod(methodParameter[0])
                .setTid(transactionIdParameter[0])
                .setType(typeParameter[0]);

        // A repeated sid is dropped, so such a request fails the sid check when enforceSid is on.
        String[] sid = parameters.get("sid");
        if (sid != null && sid.length == 1) {
            extRequest.setSid(sid[0]);
        }

        String[] client = parameters.get("client");
        if (client != null && client.length == 1) {
            extRequest.setClient(client[0]);
        }

        return extRequest;
    }

    /**
     * Chooses how a result leaves the server from the method's metadata; if the metadata lookup
     * fails, an error JSON is returned instead.
     */
    private String processResponse(CallMetadata callMetadata, ExtDirectApiRequest request, ExtDirectApiResponse response) {
        String stringResponse;
        RemotingMethod method;
        try {
            method = remotingSupportService.getMetadata(request.getAction(), request.getMethod());
        } catch (Throwable t) {
            return gson.toJson(handleException(request, response, t));
        }
        // A null result with skipResponseWrite set returns null, so nothing further is written for
        // this call.
        if (response.getData() == null) {
            if (method.getSkipResponseWrite()) {
                return null;
            }
            stringResponse = gson.toJson(response);
        } else {
            // A File result is streamed as a download and null is returned; a sending failure
            // becomes error JSON instead.
            if (response.getData() instanceof File) {
                try {
                    File file = (File) response.getData();
                    sendFile(file, method.isDeleteFile(), callMetadata);
                } catch (Throwable t) {
                    return gson.toJson(handleException(request, response, t));
                }
                return null;
            }
            // With useMultipartResponse, File fields of the result object go out as binary parts
            // beside the JSON data.
            if (method.isUseMultipartResponse()) {
                try {
                    sendMultipartResponse(response, method.isDeleteFile(), callMetadata);
                } catch (Throwable t) {
                    return gson.toJson(handleException(request, response, t));
                }
                return null;
            }
            stringResponse = gson.toJson(response);
        }
        return stringResponse;
    }


    /**
     * Validates, binds arguments and dispatches one request; failures inside the binding and
     * dispatch block come back as exception responses rather than being thrown.
     */
    protected ExtDirectApiResponse processRequest(ExtDirectApiRequest request, Object data, List<UploadFileInfo> files, CallMetadata callMetadata, boolean requestIsPartOfBatch) {
        // A non-null result means a validation rule rejected the call, so the method is neither
        // looked up nor invoked.
        ExtDirectApiResponse errorResponse = validateRequest(request, requestIsPartOfBatch);
        if (errorResponse != null) {
            return errorResponse;
        }

        ExtDirectApiResponse response = new ExtDirectApiResponse(request);

        List<File> uploadedFiles = null;
        Object serviceResponse;
        try {
            // Makes the metadata reachable through CallContext during the call; the finally block
            // clears it so the thread does not carry it into later work.
            CallContext.setCallMetadata(callMetadata);

            // The temporary DTO reports whether data is JSON array or object input or a string
            // array, plus the parameter count used during extraction.
            TemporaryUtilDto temporaryDto = ExtDirectWebUtils.getTemporaryDto(data);

            final int parameterCount = temporaryDto.getParameterCount();
            String[] arrayStr = temporaryDto.getArrayStr();

            Method method = remotingSupportService.getMethod(request.getAction(), request.getMethod());

            @SuppressWarnings("rawtypes") Class[] signature = method.getParameterTypes();
            Object[] parameters = new Object[signature.length];

            Object paramValue = null;
            Iterator<UploadFileInfo> filesIterator = null;
            if (files != null) {
                filesIterator = files.iterator();
                uploadedFiles = new ArrayList<>(files.size());
            }

            // Only data-bound parameters advance this index. Example: signature (File, String,
            // CallMetadata, int) with data ["a", 5] binds the first upload, then "a" from index 0,
            // then the metadata, then 5 from index 1.
            int inputReadPoint = 0;

            for (int i = 0; i < parameters.length; i++) {
                paramValue = null;
                // A File[] parameter drains every remaining upload, leaving later File parameters
                // null; with no uploads left it gets an empty array.
                if (files != null && File[].class.equals(signature[i])) {
                    List<File> targetFiles = new ArrayList<>();
                    while (filesIterator.hasNext()) {
                        UploadFileInfo file = filesIterator.next();

                        // Each upload is copied to a fresh temp file; the method receives the
                        // copy, and the client's original name is recorded against it in the call
                        // metadata.
                        File targetFile = createTempFile("upload", ".tmp");

                        file.transferTo(targetFile);

                        targetFiles.add(targetFile);
                        uploadedFiles.add(targetFile);
                        callMetadata.addOriginalFileName(targetFile, file.getOriginalFilename());
                    }
                    paramValue = targetFiles.toArray(new File[targetFiles.size()]);
                } else if (files != null && File.class.equals(signature[i])) {
                    // A File parameter takes the next upload if one remains, otherwise it stays
                    // null.
                    if (filesIterator.hasNext()) {
                        UploadFileInfo file = filesIterator.next();

                        File targetFile = createTempFile("upload", ".tmp");

                        paramValue = targetFile;
                        file.transferTo(targetFile);

                        uploadedFiles.add(targetFile);
                        callMetadata.addOriginalFileName(targetFile, file.getOriginalFilename());
                    }
                } else if (signature[i].equals(CallMetadata.class)) {
                    paramValue = callMetadata;
                } else {
                    // For calls without uploads, File parameters fall through to here and are
                    // bound from data like any other type.
                    if (temporaryDto.isJsonArrayInput() || temporaryDto.isJsonObjectInput()) {
                        try {
                            paramValue = ExtDirectWebUtils.extractJsonInput(temporaryDto.isJsonArrayInput(), parameterCount, inputReadPoint, data, signature[i], gson);
                            inputReadPoint++;
                        } catch (Throwable t) {
                            // Conversion errors are logged with action and method context, while
                            // the client sees only a generic message.
                            logException(wrapException(request, t));
                            throw new ExtDirectSupportInvalidParameterValueException("The parameter value is invalid. Please contact support.");
                        }
                    } else if (temporaryDto.getArrayStr() != null) {
                        // String-array data is converted by position; if data is in none of the
                        // three forms, the parameter stays null.
                        paramValue = ExtDirectWebUtils.extractStringInput(arrayStr, inputReadPoint, signature[i], gson);
                        inputReadPoint++;
                    }
                }
                parameters[i] = paramValue;
            }
            serviceResponse = dispatchMethod(request.getAction(), method, parameters);
        } catch (Throwable t) {
            // On any failure, the temp copies made for this call are deleted, or marked for
            // deletion at JVM exit if deletion fails; after a successful call they are left in
            // place.
            if (uploadedFiles != null) {
                for (File f : uploadedFiles) {
                    if (f.exists()) {
                        if (!f.delete()) {
                            f.deleteOnExit();
                        }
                    }
                }
            }
            return handleException(request, response, t);
        } finally {
            CallContext.setCallMetadata(null);
        }

        // The service result becomes the response data; file and multipart handling for it happen
        // later in processResponse.
        return response.setData(serviceResponse);
    }

    // add ability to dispatch request to custom location
    protected Object dispatchMethod(String action, Method method, Object parameters) throws ExtDirectSupportInvocationException, ExtDirectSupportNoSuchSignatureException {
        // Subclasses can override this hook to route the call elsewhere; the parameter array is
        // passed on as a single Object.
        return remotingSupportService.dispatch(action, method, parameters);
    }

    /**
     * Returns an error response for the first rule that fails, in this order: sid, disallowed
     * client, method existence, batching. Null lets the call proceed.
     */
    private ExtDirectApiResponse validateRequest(ExtDirectApiRequest request, boolean requestIsPartOfBatch) {
        //---------- sid check
        if (enforceSid) {
            String sid = request.getSid();
            if (StringUtils.isEmpty(sid)) {
                return new ExtDirectApiResponse(request).makeException().setMessage(TEXT_INVALID_LICENSE);
            } else {
                try {
                    // The expected sid is the MD5 of action, method and tid joined without
                    // separators; for action "A", method "m" and tid "7", the hashed string is
                    // "Am7".
                    String hash = ExtDirectUtils.md5(request.getAction() + request.getMethod() + request.getTid());
                    if (!sid.equals(hash)) {
                        return new ExtDirectApiResponse(request).makeException().setMessage(TEXT_INVALID_LICENSE);
                    }
                } catch (Exception e) {
                    logException(wrapException(request, e));
                }
            }
        }

        //---------- clients check
        if (!disallowedClients.isEmpty()) {
            // The unlocked isEmpty check avoids locking when no client is disallowed, and the
            // check is repeated under the lock; a request without a client name passes.
            synchronized (disallowedClients) {
                if (!disallowedClients.isEmpty()) {
                    if (!StringUtils.isEmpty(request.getClient())) {
                        if (disallowedClients.contains(request.getClient())) {
                            return new ExtDirectApiResponse(request).makeException().setMessage(TEXT_INVALID_CLIENT);
                        }
                    }
                }
            }
        }
        //---------- presence check
        if (!remotingSupportService.exists(request.getAction(), request.getMethod())) {
            // Unknown calls are reported with action and method set to "not_found" instead of the
            // names from the request.
            return new ExtDirectApiResponse(request).makeException().setAction("not_found").setMethod("not_found").setMessage(TEXT_NO_METHOD);
        }

        try {
            // isBatchingAllowed throws when no signature matches; that case is logged and reported
            // to the client as an internal error.
            if (requestIsPartOfBatch && !remotingSupportService.isBatchingAllowed(request.getAction(), request.getMethod())) {
                return new ExtDirectApiResponse(request).makeException().setAction("not_found").setMethod("not_found").setMessage(TEXT_BATCHING_NOT_ALLOWED);
            }
        } catch (ExtDirectSupportNoSuchSignatureException e) {
            logException(wrapException(request, e));
            return new ExtDirectApiResponse(request).makeException().setAction("not_found").setMethod("not_found").setMessage(TEXT_INTERNAL_ERROR);
        }
        return null;
    }

    /**
     * Used when no request could be parsed, so there is no action or method to name.
     */
    private Throwable wrapException(Throwable t) {
        return new ExtDirectException("Bad request", t);
    }

    private ExtDirectException wrapException(ExtDirectApiRequest request, Throwable t) {
        return new ExtDirectException(MessageFormat.format("At Remoting.{0}.{1}", request.getAction(), request.getMethod()), t);
    }

    /**
     * Builds an exception response with no request identity. Access-denied and missing-credential
     * causes are not logged. The message is the root cause's description, falling back to its
     * simple class name, and cause always carries that class name.
     */
    private ExtDirectApiResponse handleException(Throwable t) {
        Throwable rootCause = ExceptionUtils.getRootCause(t);
        if (rootCause == null) {
            rootCause = t;
        }
        if (!(rootCause instanceof AccessDeniedException) && !(rootCause instanceof AuthenticationCredentialsNotFoundException)) {
            logException(wrapException(t));
        }
        Throwable rc = ObjectUtils.firstNonNull(rootCause, t);
        String description = getErrorDescription(rc, t);
        return new ExtDirectApiResponse()
                .makeException()
                .setMessage(description == null ? rc.getClass().getSimpleName() : description)
                .setCause(rc.getClass().getSimpleName())
                .setWhere("");
    }

    /**
     * Same handling as the parse-failure variant, but it marks the response already built for this
     * request, so the error answers that request.
     */
    private ExtDirectApiResponse handleException(ExtDirectApiRequest request, ExtDirectApiResponse response, Throwable t) {
        Throwable rootCause = ExceptionUtils.getRootCause(t);
        if (rootCause == null) {
            rootCause = t;
        }
        if (!(rootCause instanceof AccessDeniedException) && !(rootCause instanceof AuthenticationCredentialsNotFoundException)) {
            logException(wrapException(request, t));
        }
        Throwable rc = ObjectUtils.firstNonNull(rootCause, t);
        String description = getErrorDescription(rc, t);
        return response.makeException()
                .setMessage(description == null ? rc.getClass().getSimpleName() : description)
                .setCause(rc.getClass().getSimpleName())
                .setWhere("");
    }

    /**
     * Override to change the error text clients see; the default describes only the root cause and
     * ignores the wrapping exception.
     */
    protected String getErrorDescription(Throwable rootCause, Throwable exception) {
        return ExtDirectUtils.getDescription(rootCause);
    }

    /**
     * Request and response logging runs only in debug mode with API request logging on; duration
     * logging is called only for plain-body calls.
     */
    protected abstract void logRequestDuration(long ms, ExtDirectApiRequest request);

    protected abstract void logRequestsDuration(long ms, long[] details, ExtDirectApiRequest... requests);

    protected abstract void logRequest(List<UploadFileInfo> uploadedFiles, ExtDirectApiRequest... requests);

    protected abstract void logResponse(ExtDirectApiResponse... responses);

    protected abstract void logException(Throwable t);

    /**
     * Called for a parsed single-object body; array bodies call onNewRequestBatch instead, even
     * when they hold one element.
     */
    protected void onNewRequest(ExtDirectApiRequest request) {
        // no-op
    }

    protected void onNewRequestBatch(ExtDirectApiRequest[] requests) {
        // no-op
    }

    /**
     * Affects every instance at once; the volatile fields let request threads see the new values.
     */
    public static void setDebugMode(boolean debugMode, boolean logApiRequestsInDebugMode) {
        AbstractExtDirectRouterController.debugMode = debugMode;
        AbstractExtDirectRouterController.logApiRequestsInDebugMode = logApiRequestsInDebugMode;
    }

    public void setEnforceSid(boolean enforceSid) {
        this.enforceSid = enforceSid;
    }

    protected boolean getEnforceSid() {
        return enforceSid;
    }

    /**
     * Takes effect for requests validated afterwards; names are matched exactly against the
     * request's client value.
     */
    public void addToDisallowedClients(String clientName) {
        synchronized (disallowedClients) {
            disallowedClients.add(clientName);
        }
    }

    public void removeFromDisallowedClients(String clientName) {
        synchronized (disallowedClients) {
            disallowedClients.remove(clientName);
        }
    }

    /**
     * Writes the envelope fields as JSON-typed text parts, with null mapped to "", then each File
     * field of the data as a binary part named "file", then the data serialized to JSON.
     */
    private void sendMultipartResponse(ExtDirectApiResponse response, boolean deleteAfterwards, CallMetadata callMetadata) throws IOException {
        List<File> filesToDelete = new ArrayList<>();
        try {
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            // very important - force UTF8 for remoting
            builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE).setCharset(StandardCharsets.UTF_8);
            ContentType contentType = ContentType.APPLICATION_JSON;

            builder.addTextBody("action", ObjectUtils.firstNonNull(response.getAction(), ""), contentType);
            builder.addTextBody("method", ObjectUtils.firstNonNull(response.getMethod(), ""), contentType);
            builder.addTextBody("type", ObjectUtils.firstNonNull(response.getType(), ""), contentType);
            builder.addTextBody("tid", ObjectUtils.firstNonNull(response.getTid(), ""), contentType);
            builder.addTextBody("message", ObjectUtils.firstNonNull(response.getMessage(), ""), contentType);
            builder.addTextBody("where", ObjectUtils.firstNonNull(response.getWhere(), ""), contentType);
            builder.addTextBody("cause", ObjectUtils.firstNonNull(response.getCause(), ""), contentType);

            Object data = response.getData();
            if (data == null) {
                builder.addTextBody(DATA_SECTION, "");
            } else {
                Class<?> dataClazz = data.getClass();
                // getDeclaredFields returns only fields declared on the data's own class, so File
                // fields inherited from a superclass are not attached.
                for (Field field : dataClazz.getDeclaredFields()) {
                    if (File.class.equals(field.getType())) {
                        field.setAccessible(true);
                        File file = (File) field.get(data);
                        filesToDelete.add(file);
                        builder.addBinaryBody("file", file, ContentType.APPLICATION_OCTET_STREAM, file.getName());
                    }
                }
                builder.addTextBody(DATA_SECTION, gson.toJson(data), contentType);
            }
            HttpEntity entity = builder.build();
            WrappedHttpResponse httpResponse = (WrappedHttpResponse) callMetadata.getResponse();
            // The content type is taken from the built entity so that it carries the multipart
            // boundary.
            httpResponse.setContentType(entity.getContentType().getValue());
            try (OutputStream outputStream = httpResponse.getOutputStream()) {
                entity.writeTo(outputStream);
            }
        } catch (Throwable t) {
            // Any failure, including reflection errors, is rethrown as an IOException, which
            // processResponse turns into error JSON.
            throw new IOException(t);
        } finally {
            // delete files
            if(deleteAfterwards) {
                // Only files attached as parts are deleted; a file that cannot be deleted is
                // marked for deletion at JVM exit.
                for (File file : filesToDelete) {
                    boolean deleted = file.delete();
                    if(!deleted) {
                        file.deleteOnExit();
                        System.err.println("Can't delete the '" + file.getName() + "' file after sending, setting delete - on - exit.");
                    }
                }
            }
        }
    }

    /**
     * Uses the custom file name from the call metadata when one is set, otherwise the file's own
     * name. With deleteAfterwards, the file is deleted after sending or after a failure, with
     * delete-on-exit as the fallback. A FileResponse is told whether sending succeeded and whether
     * the file is gone, and it counts as gone even when only delete-on-exit was scheduled.
     */
    protected void sendFile(File file, boolean deleteAfterwards, CallMetadata callMetadata) throws IOException {
        boolean success = false;
        boolean deleted = false;
        try {
            ExtDirectWebUtils.sendFile((WrappedHttpResponse) callMetadata.getResponse(), (WrappedHttpRequest) callMetadata.getRequest(), callMetadata.getResponseCustomFileName() != null ? callMetadata.getResponseCustomFileName() : file.getName(), file);
            success = true;
        } catch (Throwable e) {
            boolean deletedAfterFailure = false;
            try {
                if (deleteAfterwards) {
                    deletedAfterFailure = file.delete();
                    if (!deletedAfterFailure) {
                        file.deleteOnExit();
                        deletedAfterFailure = true;
                        System.err.println("Can't delete the '" + file.getName() + "' file after sending, setting delete - on - exit.");
                    }
                }
            } finally {
                if (file instanceof FileResponse) {
                    ((FileResponse) file).complete(success, deletedAfterFailure);
                }
            }
            // The original failure is rethrown after cleanup so the caller can turn it into an
            // error response.
            throw e;
        }

        try {
            if (deleteAfterwards) {
                deleted = file.delete();
                if (!deleted) {
                    file.deleteOnExit();
                    deleted = true;
                    System.err.println("Can't delete the '" + file.getName() + "' file after sending, setting delete - on - exit.");
                }
            }
        } finally {
            if (file instanceof FileResponse) {
                ((FileResponse) file).complete(success, deleted);
            }
        }
    }

    /**
     * Hook for where upload copies are stored; the default uses the JVM's default temp directory.
     */
    protected File createTempFile(String prefix, String suffix) throws IOException {
        return File.createTempFile(prefix, suffix);
    }
}
