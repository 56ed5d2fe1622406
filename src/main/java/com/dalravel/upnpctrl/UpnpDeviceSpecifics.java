package com.dalravel.upnpctrl;

/**
 * Renderer specific handling of the item metadata sent to a renderer. RENDERERS holds one entry
 * per renderer, matched by manufacturer, model name and model number; renderers without an entry
 * get the metadata as it is.
 */
public class UpnpDeviceSpecifics {

    private static class Renderer {
        final String manufacturer;
        final String modelName;
        final String modelNumber;
        /** reduce the item to MediaObject.simpleTags */
        final boolean simplify;
        /** pairs of {text, replacement} applied in order to the item XML */
        final String[][] replacements;

        Renderer(String manufacturer, String modelName, String modelNumber, boolean simplify,
                String[][] replacements) {
            this.manufacturer = manufacturer;
            this.modelName = modelName;
            this.modelNumber = modelNumber;
            this.simplify = simplify;
            this.replacements = replacements;
        }
    }

    /**
     * Empty, so find always returns null: simplify is always false and transcode returns its input
     * unchanged.
     */
    private static final Renderer[] RENDERERS = {
    };

    private static Renderer find(String manufacturer, String modelName, String modelNumber) {
        for (Renderer r : RENDERERS) {
            // All three fields must match exactly and case sensitively. A null argument never
            // matches, while a null field in an entry would throw.
            if (r.manufacturer.equals(manufacturer) && r.modelName.equals(modelName)
                    && r.modelNumber.equals(modelNumber))
                return r;
        }
        return null;
    }

    public static boolean simplify(String manufacturer, String modelName, String modelNumber) {
        Renderer r = find(manufacturer, modelName, modelNumber);
        return r != null && r.simplify;
    }

    public static String transcode(String itemXml, String manufacturer, String modelName, String modelNumber) {
        Renderer r = find(manufacturer, modelName, modelNumber);
        if (r != null) {
            // Pairs run in order, each on the output of the one before, so an earlier pair can
            // make or remove the text a later one looks for. Each pair needs two elements.
            for (String[] rep : r.replacements)
                itemXml = itemXml.replace(rep[0], rep[1]);
        }
        return itemXml;
    }
}
