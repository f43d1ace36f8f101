/*
 * Bean-validation annotation for a field or getter holding an application version.
 * ApplicationVersionValidator decides whether the value is accepted.
 */
package com.torsarex.bdl.applications.common.validator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

@Documented
@Constraint(validatedBy = ApplicationVersionValidator.class)
@Target({ElementType.FIELD, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface ApplicationVersionConstraint {
    // Used when the validator rejects the value; groups and payload are members every constraint
    // must declare.
    String message() default "Invalid application version";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
