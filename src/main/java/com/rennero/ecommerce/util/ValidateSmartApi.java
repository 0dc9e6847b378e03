/*
 * Command-line check that loads every YAML resource definition under a fixed "api" directory into
 * Resource objects with SnakeYAML, grouping active ones by version path in a shared static map.
 * main calls initializeAllAPIResources, which lists top-level directories, uses directoryPath to
 * resolve nested folders for names without a version marker, and calls initializeAPIResource once
 * per .yml file. A missing or duplicate id throws and stops the run, while a file-name mismatch or
 * non-Active status only prints a message.
 */
package com.rennero.ecommerce.util;

import com.rennero.smart.api.metamodel.Attribute;
import com.rennero.smart.api.metamodel.Resource;
import com.rennero.smart.api.metamodel.Segment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.yaml.snakeyaml.TypeDescription;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;

public class ValidateSmartApi {

    /**
     * Keyed by version path with forward slashes, such as "v1" or "mobile/v2"; each value maps
     * resource id to its active Resource.
     */
    private static final Map<String, HashMap<String, Resource>> API_RESOURCES = new HashMap<String, HashMap<String, Resource>>();

    private static final String DIR_CVS = "CVS";

    /**
     * find() matches anywhere in a name, so "beta-v3" counts as versioned just like "v3".
     */
    private static final Pattern V_PATTERN = Pattern.compile("v(\\d+)");

    private static final String[] RESOURCE_EXTENSIONS = {"yml"};

    public static void main(String[] args) throws Exception {

        System.out.println("Validating smart api files");

        String apiDirPath = "api";

        initializeAllAPIResources(apiDirPath);
        
    }

    private static void initializeAllAPIResources(String apiDirPath) throws Exception {

        System.out.println("SmartAPI Resources Path - " + apiDirPath);

        // Cleared first so a repeated run does not keep entries from an earlier one.
        API_RESOURCES.clear();

        String[] directories = getVersionDirectories(apiDirPath);

        for (String version : directories) {

            if (!version.equals(DIR_CVS)) {

                String folderPath = "";
                Matcher m = V_PATTERN.matcher(version);

                // Directories not named like "v1" hold nested sub-directories before the resources folder
                if (!m.find()) {
                    folderPath = directoryPath(apiDirPath + File.separator + version);
                    folderPath = folderPath + File.separator;
                }

                // For "v1" folderPath is empty, giving api/v1/resources; for "mobile" holding "v2"
                // it gives api/mobile/v2/resources.
                String apiResourceDir = apiDirPath + File.separator + version + File.separator + folderPath + "resources";

                File rDir = new File(apiResourceDir);
                // Lists .yml files directly in the resources folder only, without descending into
                // subfolders.
                Collection<File> resourceFiles = FileUtils.listFiles(rDir,
                        RESOURCE_EXTENSIONS, false);

                HashMap<String, Resource> versionResources = new HashMap<String, Resource>();
                for (File resourceFile : resourceFiles) {
                    initializeAPIResource(resourceFile, versionResources);
                }
                // Drops the trailing separator and normalizes separators, so "mobile/v2/" becomes
                // "mobile/v2" and "v1/" becomes "v1".
                API_RESOURCES.put(
                        (version + File.separator + folderPath).substring(0, (version + File.separator + folderPath).length() - 1)
                                .replaceAll(Pattern.quote(System.getProperty("file.separator")), "/"), versionResources);
            }
        }

        // Every non-CVS directory adds an entry even with no active resources, so this is empty
        // only when no such directory was found.
        if (API_RESOURCES.isEmpty()) {
            System.out.println("ERROR : SmartAPI Resources validation failed");
        } else {
            System.out.println("SmartAPI Resources Validation completed");
        }
    }

    /**
     * Builds the relative path down to the first versioned directory: from api/mobile with ios/v2
     * beneath, it appends "ios", recurses, and returns "ios/v2". Expects one subdirectory per
     * level.
     */
    private static String directoryPath(String dirPath) throws Exception {

        String[] directories = getVersionDirectories(dirPath);

        String folderPath = new String("");

        for (String str : directories) {

            Matcher m = V_PATTERN.matcher(str);
            folderPath = folderPath + str;

            if (!m.find())
                folderPath = folderPath + File.separator + directoryPath(dirPath + File.separator + str);
        }
        return folderPath;
    }

    /**
     * Returns only subdirectory names; File.list returns null when the path is not a readable
     * directory.
     */
    private static String[] getVersionDirectories(String apiDirPath) {

        File apiDir = new File(apiDirPath);
        String[] directories = apiDir.list(new FilenameFilter() {

            @Override
            public boolean accept(File current, String name) {
                return new File(current, name).isDirectory();
            }
        });

        return directories;
    }

    /**
     * Parses one file, checks its id, and adds it to versionResources only if its status is
     * Active.
     */
    private static void initializeAPIResource(File resourceFile, HashMap<String, Resource> versionResources) throws Exception {

        InputStream is = null;
        try {

            is = new FileInputStream(resourceFile);
            System.out.println("Resource:  " + resourceFile.getName());
            // Registering element types makes the segments and attributes lists load as Segment
            // and Attribute objects rather than plain maps.
            Constructor constructor = new Constructor(Resource.class);
            TypeDescription resourceDescription = new TypeDescription(Resource.class);
            resourceDescription.putListPropertyType("segments", Segment.class);
            resourceDescription.putListPropertyType("attributes", Attribute.class);
            constructor.addTypeDescription(resourceDescription);
            Yaml yaml = new Yaml(constructor);

            Resource apiResource = (Resource) yaml.load(is);

            String resourceName = apiResource.getId();

            if (resourceName == null || resourceName.length() <= 0) {
                throw new Exception("Resource id is null or empty : " + resourceFile.getName());
            }

            // Only active resources are stored, so a duplicate is caught only against an id that
            // was active.
            if (versionResources.containsKey(resourceName)) {
                throw new Exception(resourceName + "  already exists : " + resourceFile.getName());
            }

            String resourceFileFromResourceName = resourceName + ".yml";
            // Case-insensitive, and a mismatch only warns.
            if (!resourceFileFromResourceName.equalsIgnoreCase(resourceFile.getName())) {
                System.out.println("Resource name and Resource file name are not same : " + resourceName + " - " + resourceFileFromResourceName);
            }

            // Any casing of "Active" is accepted; a null status counts as inactive.
            if ("Active".equalsIgnoreCase(apiResource.getStatus())) {
                versionResources.put(resourceName, apiResource);
            } else {
                System.out.println("INACTIVE Resource:  " + resourceName + " - " + resourceFile.getName());
            }

        } finally {

            // Runs in finally so the stream is closed even when parsing or a check throws.
            if (is != null) {
                is.close();
            }

        }
    }
}
