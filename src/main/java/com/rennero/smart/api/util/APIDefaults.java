/*
 * Loads the Smart API's resource models from YAML files into one static map, keyed by version and
 * then by resource id, and answers look-ups from it. initAPI walks the api folder for every
 * directory named resources and takes the path between api and that directory's parent as the
 * version. It parses each .yml file there through load, which rejects a model without an id or a
 * root segment. The whole new map is built before the shared one is cleared and refilled, so a
 * failing file leaves the earlier models in place. Readers use the shared map without the class
 * lock and may see it empty between clear and putAll.
 */
package com.rennero.smart.api.util;

import com.rennero.raymedi.common.util.SetupConfig;
import com.rennero.smart.api.metamodel.ModelDefinitionException;
import com.rennero.smart.api.metamodel.Resource;
import com.rennero.smart.api.metamodel.Segment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.yaml.snakeyaml.TypeDescription;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;

/**
 * The Smart API's models: every api/&lt;version&gt;/resources/&lt;id&gt;.yml under the web folder
 * (SetupConfig.webDir), loaded into {@link Resource}s by version ("v1", or a nested path such as
 * "sellquick/v1"). Only resources of status Active are served.
 */
public final class APIDefaults {

    private static final Logger LOGGER = Logger.getLogger("APIDefaults.class");

    /** The page size of a read that gives no limit. */
    public static final int DEFAULT_LIMIT = 50;

    private static final String API_DIR = "api";
    private static final String RESOURCES_DIR = "resources";
    private static final String ACTIVE = "Active";

    /**
     * Version to (resource id to Resource). initAPI replaces the content under the class lock,
     * while getResource, getVersions and isInitialized read it without locking.
     */
    private static final Map<String, Map<String, Resource>> API_RESOURCES = new ConcurrentHashMap<>();

    private APIDefaults() {
    }

    /**
     * (Re)loads the models.
     *
     * @throws ModelDefinitionException a model has no id or no segment, or two share an id
     */
    public static synchronized void initAPI() throws IOException, ModelDefinitionException {
        // If this folder does not exist, Files.walk throws NoSuchFileException, an IOException,
        // and nothing is replaced.
        Path apiDir = new File(SetupConfig.webDir, API_DIR).toPath();
        Map<String, Map<String, Resource>> versions = new HashMap<>();
        List<Path> resourceDirs;
        try (Stream<Path> paths = Files.walk(apiDir)) {
            // Files.walk goes to any depth, so api/v1/resources and api/sellquick/v1/resources are
            // both found.
            resourceDirs = paths.filter(p -> Files.isDirectory(p) && RESOURCES_DIR.equals(p.getFileName().toString()))
                    .collect(Collectors.toList());
        }
        for (Path resourceDir : resourceDirs) {
            // For example, api/sellquick/v1/resources has the parent api/sellquick/v1, which gives
            // "sellquick/v1", with Windows separators turned to '/'. A resources folder directly
            // under api gives the version "".
            String version = apiDir.relativize(resourceDir.getParent()).toString().replace(File.separatorChar, '/');
            Map<String, Resource> resources = new HashMap<>();
            List<Path> files;
            try (Stream<Path> paths = Files.list(resourceDir)) {
                // Files.list does not recurse, and only names ending in ".yml" are read, so a
                // ".yaml" file is skipped.
                files = paths.filter(p -> p.toString().endsWith(".yml")).collect(Collectors.toList());
            }
            for (Path file : files) {
                Resource resource = load(file);
                // The map holds only Active resources, so a duplicate id fails the whole load only
                // when an earlier file with that id was Active. Two inactive files, or an inactive
                // one before an active one, pass.
                if (resources.containsKey(resource.getId())) {
                    throw new ModelDefinitionException(resource.getId() + " already exists : " + file);
                }
                // The match ignores case, and a null status is dropped.
                if (ACTIVE.equalsIgnoreCase(resource.getStatus())) {
                    resources.put(resource.getId(), resource);
                }
            }
            // A version whose files are all inactive still gets an empty map, so it is listed by
            // getVersions and makes isInitialized true.
            versions.put(version, resources);
        }
        API_RESOURCES.clear();
        API_RESOURCES.putAll(versions);
        LOGGER.log(Level.INFO, "Smart API resources loaded from " + apiDir + ": " + versions.keySet());
    }

    private static Resource load(Path file) throws IOException, ModelDefinitionException {
        Constructor constructor = new Constructor(Resource.class);
        TypeDescription resourceDescription = new TypeDescription(Resource.class);
        // Without this, SnakeYAML would build the elements of "segments" as plain maps instead of
        // Segment objects.
        resourceDescription.putListPropertyType("segments", Segment.class);
        constructor.addTypeDescription(resourceDescription);
        Resource resource;
        try (InputStream is = Files.newInputStream(file)) {
            resource = (Resource) new Yaml(constructor).load(is);
        }
        // Yaml.load returns null for an empty file, which lands here as a missing id.
        if (resource == null || resource.getId() == null || resource.getId().isEmpty()) {
            throw new ModelDefinitionException("Resource id is null or empty : " + file);
        }
        if (resource.getRootSegment() == null) {
            throw new ModelDefinitionException("Resource has no segment : " + file);
        }
        return resource;
    }

    public static boolean isInitialized() {
        // This is false when no resources folder was found at all, even after initAPI has run.
        return !API_RESOURCES.isEmpty();
    }

    /**
     * The versions that are loaded, the longest first.
     */
    public static List<String> getVersions() {
        List<String> versions = new ArrayList<>(API_RESOURCES.keySet());
        // For example, "sellquick/v1" (12 characters) comes before "v1" (2). Versions of equal
        // length keep the key set's order, which is not fixed.
        versions.sort((a, b) -> b.length() - a.length());
        return versions;
    }

    public static Resource getResource(String version, String resourceId) {
        Map<String, Resource> resources = API_RESOURCES.get(version);
        // This is null both for an unknown version and for an id that is unknown or was not
        // Active.
        return resources == null ? null : resources.get(resourceId);
    }

    /**
     * Whether date-times are kept in UTC (SetupConfig.isUTCEnabled).
     */
    public static boolean isUtcEnabled() {
        return SetupConfig.isUTCEnabled;
    }
}
