/*
 * Runs ValidateSmartApi through TestTool with a chosen working directory and checks its exit code
 * and output. One test uses src/main/webapp; the others build fresh api/ trees of small YAML
 * models under target. Exit 0 together with the closing completion line means success, and a
 * repeated id gives exit 1.
 */
package com.rennero.ecommerce.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rennero.test.TestTool;

import java.io.File;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

/** ValidateSmartApi checks the API model files under ./api. */
class ValidateSmartApiTest {

    /**
     * Takes alternating relative paths and YAML texts, so the arguments must come in pairs; an odd
     * count throws ArrayIndexOutOfBoundsException. It deletes any earlier tree of the same name
     * first, so files from a previous run cannot change the result.
     */
    private static File models(String name, String... pathAndYaml) throws Exception {
        File root = new File("target/validatesmartapi-test/" + name);
        FileUtils.deleteDirectory(root);
        for (int i = 0; i < pathAndYaml.length; i += 2) {
            File file = new File(root, "api/" + pathAndYaml[i]);
            file.getParentFile().mkdirs();
            Files.writeString(file.toPath(), pathAndYaml[i + 1]);
        }
        return root;
    }

    @Test
    void theProgramsOwnModelsAreValid() throws Exception {
        // The program's own models live under src/main/webapp/api.
        TestTool.Result run = TestTool.run(new File("src/main/webapp"), ValidateSmartApi.class);

        assertEquals(0, run.exitCode, run.output);
        assertTrue(run.output.contains("Resource:  receiptNotes.yml"), run.output);
        assertTrue(run.output.contains("Resource:  products.yml"), run.output);
        assertTrue(run.output.endsWith("SmartAPI Resources Validation completed\n"), run.output);
    }

    @Test
    void inactiveModelsAreReportedAndNestedVersionFoldersAreFound() throws Exception {
        // items.yml sits deeper than the others, under shop/pos/v2, to check that a version folder
        // is found at any depth.
        File root = models("nested", "v1/resources/orders.yml", "id: orders\nstatus: Active\n",
                "v1/resources/old.yml", "id: old\nstatus: Inactive\n",
                "shop/pos/v2/resources/items.yml", "id: items\nstatus: Active\n");

        TestTool.Result run = TestTool.run(root, ValidateSmartApi.class);

        assertEquals(0, run.exitCode, run.output);
        // An Inactive model is still listed, marked INACTIVE with its id and file name, and the
        // run still exits 0.
        assertTrue(run.output.contains("INACTIVE Resource:  old - old.yml"), run.output);
        assertTrue(run.output.contains("Resource:  items.yml"), run.output);
        assertTrue(run.output.endsWith("SmartAPI Resources Validation completed\n"), run.output);
    }

    @Test
    void aDuplicateIdFailsTheValidation() throws Exception {
        // Two files with the same id make the second one a duplicate.
        File root = models("duplicate", "v1/resources/orders.yml", "id: orders\nstatus: Active\n",
                "v1/resources/orders2.yml", "id: orders\nstatus: Active\n");

        TestTool.Result run = TestTool.run(root, ValidateSmartApi.class);

        assertEquals(1, run.exitCode);
        assertTrue(run.output.contains("orders  already exists : orders"), run.output);
    }
}
