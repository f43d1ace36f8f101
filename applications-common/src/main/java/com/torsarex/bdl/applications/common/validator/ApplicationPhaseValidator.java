/*
 * Backs ApplicationPhaseConstraint by accepting a phase only when it exactly matches an
 * ApplicationPhase string.
 */
package com.torsarex.bdl.applications.common.validator;

import com.torsarex.bdl.applications.common.model.ApplicationPhase;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class ApplicationPhaseValidator implements ConstraintValidator<ApplicationPhaseConstraint, String> {
    @Override
    public boolean isValid(String phase, ConstraintValidatorContext context) {
        // A null phase fails here, so this constraint reports a missing phase as @NotNull does.
        if (phase == null) {
            return false;
        }
        return ApplicationPhase.existsForPhase(phase);
    }
}
