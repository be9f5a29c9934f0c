package com.lanmetra.thechurchapp.dataObjects;

import java.util.LinkedHashMap;

/** Palettes by name ("theme", "topBar", ...), in insertion order. */
public class ColorPaletteMap extends LinkedHashMap<String, ColorPalette> {
}
