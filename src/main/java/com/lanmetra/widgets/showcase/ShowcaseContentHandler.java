package com.lanmetra.widgets.showcase;

/** The showcase an app has on screen; while one is active, promotions wait. */
public class ShowcaseContentHandler {
}
