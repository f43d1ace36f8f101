/*
 * Checks that the instance-type factory maps known GPU node types to core and RAM figures, and
 * throws for an unknown type.
 */
package com.torsarex.bdl.eks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class NodeInstanceTypeConfigurationFactoryTest {

    @Test
    void gpuTypesGiveCoresAndRam() throws Exception {
        NodeInstanceTypeConfiguration p2 = NodeInstanceTypeConfigurationFactory.getConfigurationForInstanceNodeType("p2.xlarge");
        // Multiplying by 3 means p2.xlarge must report exactly 4 cores and 61.0 GB of RAM.
        assertEquals(12, p2.getNumberOfCores() * 3);
        assertEquals(183.0, p2.getGbOfRam() * 3);
        assertEquals(64, NodeInstanceTypeConfigurationFactory.getConfigurationForInstanceNodeType("p3.16xlarge").getNumberOfCores());
    }

    @Test
    void unknownTypeIsRejected() {
        assertThrows(Exception.class, () -> NodeInstanceTypeConfigurationFactory.getConfigurationForInstanceNodeType("p9.huge"));
    }
}
