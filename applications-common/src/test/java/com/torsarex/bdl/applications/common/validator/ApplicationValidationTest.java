/*
 * Checks the phase rule end to end on a PostgreSQL application that is otherwise valid, so any
 * violation comes from the phase alone. A known lowercase phase gives none, an unknown one is
 * reported at status.phase, and the uppercase form of a known phase still gives one violation, so
 * matching is case-sensitive.
 */
package com.torsarex.bdl.applications.common.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torsarex.bdl.applications.common.model.PostgreSQL;
import com.torsarex.bdl.applications.common.model.PostgreSQLConfiguration;

import javax.validation.Validation;
import javax.validation.Validator;

import org.junit.jupiter.api.Test;

class ApplicationValidationTest {

    private final Validator validator = Validation.buildDefaultValidatorFactory().getValidator();

    private static PostgreSQL postgreSQL(String phase) {
        PostgreSQL postgreSQL = new PostgreSQL();
        postgreSQL.setName("db");
        // Name and configuration are filled because both are @NotNull and would otherwise add
        // violations.
        postgreSQL.setConfiguration(new PostgreSQLConfiguration());
        postgreSQL.getStatus().setPhase(phase);
        return postgreSQL;
    }

    @Test
    void knownPhasePasses() {
        assertTrue(validator.validate(postgreSQL("running")).isEmpty());
    }

    @Test
    void unknownOrUppercasePhaseIsRejected() {
        assertEquals("status.phase", validator.validate(postgreSQL("bogus")).iterator().next().getPropertyPath().toString());
        assertEquals(1, validator.validate(postgreSQL("RUNNING")).size());
    }
}
