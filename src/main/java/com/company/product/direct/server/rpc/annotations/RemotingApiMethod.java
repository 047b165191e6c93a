package com.company.product.direct.server.rpc.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a method as a remote callable method. See {@link com.company.product.direct.server.rpc.annotations.RemotingApiAction} for additional documentation.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface RemotingApiMethod {

    /** Kill file uploaded with this request after controller reads the data
     */
    boolean killFile() default false;

    /** Use a multipart response for this method
     */
    boolean useMultipartResponse() default false;

    /** Skip writing the response for this method
     */
    boolean skipResponseWrite() default false;

    /** Don't buffer the request, the result will be sent as it appears from the remote side method.
     */
    boolean disableBuffering() default false;

    /** Batching a remote call group to one http request can be denied for a method.
     */
    boolean disableBatching() default false;

    /** Sets this method callable from the master tenant's session
     */
    boolean isMasterTenantAllowed() default false;

    /** Is this method allowed to call from a session related to some tenant.
     */
    boolean isTenantAllowed() default true;

}
