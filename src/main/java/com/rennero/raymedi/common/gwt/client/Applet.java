/*
 * Builds the markup that loads a Java applet inside a GWT HTML widget, choosing one of three forms
 * by browser and platform. On browsers that are neither Internet Explorer nor Mac, it builds an
 * object element through DOM calls and nests a matching embed element inside it. In that form it
 * also records each extra param in two maps, so getAttribute and removeAttribute can later read it
 * or drop it from both elements. On Mac it writes an APPLET tag, and on Internet Explorer an
 * object tag with an inline embed, both as HTML strings through setHTML, and the two maps stay
 * empty.
 */
package com.rennero.raymedi.common.gwt.client;

import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Element;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasName;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Applet extends HTML implements HasName {

    /**
     * Maps each param name to the value last given through setAttribute; it is filled only in the
     * DOM-built branch.
     */
    HashMap param_map = new HashMap();
    /**
     * Maps each param name to the param element appended under obj_element, so removeAttribute can
     * detach that element again.
     */
    HashMap param_ele = new HashMap();
    private String name;
    /**
     * setAttribute and removeAttribute both work on this element and on embed_element, so both
     * must stay the nodes the constructor filled.
     */
    Element obj_element = DOM.createElement("object");
    Element embed_element = DOM.createElement("embed");
    Element applet_element = DOM.createElement("applet");
    Element code_element = DOM.createElement("param");
    Element archive_element = DOM.createElement("param");
    Element archivecache_element = DOM.createElement("param");
    Element archiveversion_element = DOM.createElement("param");
    Element codebaselookup = DOM.createElement("param");
    Element cacheOption = DOM.createElement("param");
    static int count = 0;

    public Applet(String appletName, String code, String archive, int width,
            int height, Map params) {
        // Passes an empty version string; the full constructor takes the cache version from
        // BuildConstant either way.
        this(appletName, code, archive, "", width, height, params);
    }

    public Applet(String appletName, String code, String archive, String ver, int width,
            int height, Map params) {

        name = appletName;

        // The given version is always replaced by the build's applet version.
        ver = BuildConstant.applet_version;

        // Because this test excludes Mac, the else-if below takes every Mac, and the final else is
        // left with Internet Explorer on other platforms.
        if (!GWTUtil.isInternetExplorer() && !GWTUtil.isMACPlatform()) {
            /**
             * On Google Chrome a zero-sized applet is given a 1x1 size.
             */
            if (GWTUtil.isGoogleChrome()) {
                // The size changes only when both sides are zero, so a 0x200 request keeps its
                // size.
                if (width == 0 && height == 0) {
                    height = 1;
                    width = 1;
                }
            }

            // The object element is attached first, so every attribute and child added to it later
            // shows up inside this widget's element.
            DOM.appendChild(getElement(), obj_element);
            DOM.setElementAttribute(obj_element, "name", appletName);
            DOM.setElementAttribute(code_element, "name", "CODE");
            DOM.setElementAttribute(code_element, "value", code + ".class");
            // Adding an empty string turns the int into decimal text, so a width of 300 becomes
            // "300".
            DOM.setElementAttribute(obj_element, "width", width + "");
            DOM.setElementAttribute(obj_element, "height", height + "");
            DOM.setElementAttribute(obj_element, "classid", "clsid:CAFEEFAC-0016-0000-0000-ABCDEFFEDCBA");
            DOM.setElementAttribute(obj_element, "style", "position:absolute;top:0px;");

            /**
             * Forcing java 1.6 for all machines.
             */
            Element el = DOM.createElement("param");
            DOM.setElementAttribute(el, "name", "type");
            DOM.setElementAttribute(el, "value", "application/x-java-applet;version=1.6");

            DOM.appendChild(obj_element, el);

            DOM.appendChild(obj_element, code_element);

            //======== EMBED ELEMENT ===========    
            DOM.setElementAttribute(embed_element, "name", appletName);
            // ".class" is appended to the code name, so "Main" becomes "Main.class"; all three
            // branches do the same.
            DOM.setElementAttribute(embed_element, "CODE", code + ".class");
            DOM.setElementAttribute(embed_element, "width", width + "");
            DOM.setElementAttribute(embed_element, "height", height + "");
            DOM.setElementAttribute(embed_element, "type", "application/x-java-applet;version=1.6");
            DOM.setElementAttribute(archive_element, "name", "archive");

            DOM.setElementAttribute(archive_element, "value", archive);

            DOM.appendChild(obj_element, archive_element);
            DOM.setElementAttribute(embed_element, "archive", archive);

            // Mac cannot reach this point, so in effect only Linux skips the cache params and
            // codebase_lookup.
            if (!GWTUtil.isLinuxPlatform() && !GWTUtil.isMACPlatform()) {
                DOM.setElementAttribute(archivecache_element, "name", "cache_archive");
                DOM.setElementAttribute(archivecache_element, "value", archive);
                /**
                 * Cache archive version.
                 */
                DOM.setElementAttribute(archiveversion_element, "name", "cache_version");
                DOM.setElementAttribute(archiveversion_element, "value", ver);
                DOM.appendChild(obj_element, archivecache_element);
                DOM.appendChild(obj_element, archiveversion_element);
                DOM.setElementAttribute(embed_element, "cache_archive", archive);
                DOM.setElementAttribute(embed_element, "cache_version", ver);
                DOM.setElementAttribute(embed_element, "codebase_lookup", "false");
            }
            // The embed sits in a COMMENT element under the object, so the applet is described
            // twice: as object params and as embed attributes.
            Element c_el = DOM.createElement("COMMENT");
            DOM.appendChild(c_el, embed_element);
            DOM.appendChild(obj_element, c_el);

            // Each entry goes through setAttribute, so it lands on both elements and in both maps;
            // keys and values are cast to String, and a non-String entry throws
            // ClassCastException.
            Iterator i = params.keySet().iterator();
            while (i.hasNext()) {
                String key = (String) i.next();
                String val = (String) params.get(key);
                setAttribute(key, val);
            }
        } else if (GWTUtil.isMACPlatform()) {
            // MAC: the applet is written as an APPLET tag.
            String objectParam = "";
            // Params are written in the Map's own iteration order.
            Iterator i = params.keySet().iterator();
            while (i.hasNext()) {
                String key = (String) i.next();
                String val = (String) params.get(key);
                objectParam = objectParam + "<param name=\"" + key + "\" value=\"" + val + "\" >";
            }
            // The width and height arguments are not used here; the tag is always zero-sized.
            String applets = "  <APPLET  archive=\"" + archive + "\"  "
                    + " CODE = " + "\"" + code + ".class" + "\""
                    + " NAME = \"" + appletName + "\""
                    + " cache_version=\"" + ver + "\" cache_archive=\"" + archive + "\"  "
                    + " WIDTH = 0 "
                    + "  HEIGHT= 0  style='position:absolute;top:0px;'> "
                    + objectParam;
            applets = applets + "  </APPLET> ";
            try {
                // A failure is passed to GWTUtil.alert and not rethrown, so the constructor still
                // returns.
                setHTML(applets);
            } catch (Exception e) {
                GWTUtil.alert("Applet Error for MAC ::: ", e);
            }
        } else {
            // Internet Explorer: the applet is written as an object tag with an embed fallback.
            String objectParam = "";
            String embedParam = "";
            // Mac was handled by the branch above, so only the Linux check can make this test
            // false.
            if (!GWTUtil.isLinuxPlatform() && !GWTUtil.isMACPlatform()) {
                objectParam = objectParam + " <param name=\"cache_archive\" value=\"" + archive + "\" > "
                        + " <param name=\"cache_version\" value=\"" + ver + "\" > ";
                embedParam = embedParam + " cache_version=\"" + ver + "\" cache_archive=\"" + archive + "\"  ";
            }
            // Each param is written twice: as a param tag for the object and as a key="value"
            // attribute for the embed.
            Iterator i = params.keySet().iterator();
            while (i.hasNext()) {
                String key = (String) i.next();
                String val = (String) params.get(key);
                objectParam = objectParam + "<param name=\"" + key + "\" value=\"" + val + "\" >";
                embedParam = embedParam + key + "=\"" + val + "\" ";
            }
            // This markup is always zero-sized whatever width and height were given, and MAYSCRIPT
            // appears only in this branch.
            String applets = "<object classid=\"clsid:CAFEEFAC-0016-0000-0000-ABCDEFFEDCBA\"  name=\"" + appletName + "\" "
                    + " width=\"0px\" height=\"0px\"  style='position:absolute;top:0px;' > "
                    + " <param name=\"type\" value=\"application/x-java-applet;version=1.6\" > "
                    + " <param name=\"archive\" value=\"" + archive + "\" > "
                    + objectParam
                    + " <param name=\"code\" value=\"" + code + ".class\" > "
                    + " <param name=\"MAYSCRIPT\" value=\"true\"> "
                    + " <comment> "
                    + " <embed  type=\"application/x-java-applet;version=1.6\"  "
                    + " archive=\"" + archive + "\"  "
                    + embedParam + "  "
                    + " code=\"" + code + ".class\" name=\"" + appletName
                    + "\" height=\"0px\" width=\"0px\"  MAYSCRIPT=\"true\" /> "
                    + " </comment> </object>";
            try {
                setHTML(applets);
            } catch (Exception e) {
                GWTUtil.alert("Applet Error-3::: ", e);
            }
        }

    }

    /**
     * Adds a param to the object element and the same attribute to the embed
     * element.
     */
    private void setAttribute(String key, String value) {
        Element el = DOM.createElement("param");
        DOM.setElementAttribute(el, "name", key);
        DOM.setElementAttribute(el, "value", value);
        // Both maps are keyed by the param name, which removeAttribute later uses to find the
        // element again.
        param_ele.put(key, el);
        param_map.put(key, value);
        DOM.appendChild(obj_element, el);
        DOM.setElementAttribute(embed_element, key, value);
    }

    public String getAttribute(String key) {
        // Returns null for a key never set or already removed, and for every key on Mac and
        // Internet Explorer, where the maps stay empty.
        return (String) param_map.get(key);
    }

    public void removeAttribute(String key) {
        param_map.remove(key);
        // For an unknown key both map removals return null, and the null check skips removeChild.
        Element el = (Element) param_ele.remove(key);
        if (el != null) {
            DOM.removeChild(obj_element, el);
        }
        // The embed attribute is removed whether or not a param element was found.
        DOM.removeElementAttribute(embed_element, key);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        // Only the stored field changes; the name already written into the markup stays as it was.
        this.name = name;
    }

}
