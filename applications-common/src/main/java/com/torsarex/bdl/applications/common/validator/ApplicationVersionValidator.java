/*
 * Backs ApplicationVersionConstraint; isValid returns true for every input, including null, so it
 * rejects no version.
 */
package com.torsarex.bdl.applications.common.validator;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class ApplicationVersionValidator implements ConstraintValidator<ApplicationVersionConstraint, String> {
    @Override
    public boolean isValid(String version, ConstraintValidatorContext context) {
        return true;
    }
}
