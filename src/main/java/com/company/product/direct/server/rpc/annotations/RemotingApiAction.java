package com.company.product.direct.server.rpc.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a class as a bean that can be remote called by the Ext.Direct mechanism.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface RemotingApiAction {

    /** Defining the interface of this bean.
     */
    Class value();

    /** An array of customized type adaptors for this class.
     */
    Class[] typeAdaptors() default {};
}
