/*
 * Holds the tab list that a Gson or XML parse fills; hasContent is false when that list is missing
 * or empty.
 */
package com.lanmetra.thechurchapp;

import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;

import java.util.List;

import core.XmlStructureParser;

/**
 * The app's tabs: {"navigationItems": [{"title", "images", "handler": {"type", ...}}]}, or the
 * same as XML through getParser().
 */
public class ApplicationStructure {
    public List<NavigationItem> navigationItems;

    public boolean hasContent() {
        return navigationItems != null && !navigationItems.isEmpty();
    }

    public XmlStructureParser getParser() {
        return new XmlStructureParser();
    }

    /** Gson built from this fills this structure in place (NavigationItem reads its own "handler"). */
    public GsonBuilder createGsonBuilder() {
        // The InstanceCreator returns this object, so Gson deserializing an ApplicationStructure
        // writes its fields into this instance instead of a new one. getParser, by contrast,
        // returns a new parser on every call.
        return new GsonBuilder().registerTypeAdapter(ApplicationStructure.class, (InstanceCreator<ApplicationStructure>) type -> this);
    }
}
