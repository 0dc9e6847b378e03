package com.rennero.smart.api.file;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * The file-upload settings of the Smart API: the storage configuration (a YAML map, e.g. WEB-INF/s3-config.yml)
 * and the customer the uploads are filed under. No upload is made by the code of this program.
 */
public final class FileUploadFactory {

    private static Map<String, Object> uploadConfig;
    private static String customerId;

    private FileUploadFactory() {
    }

    /**
     * Loads the configuration file.
     *
     * @throws IOException the file cannot be read
     */
    public static synchronized void initialize(String configFile) throws IOException {
        try (InputStream is = Files.newInputStream(Paths.get(configFile))) {
            // The whole configuration is replaced on each call; an empty file leaves it null.
            uploadConfig = new Yaml().load(is);
        }
    }

    public static synchronized void setCustomerId(String id) {
        customerId = id;
    }
}
