/*
 * Marks its fields with @Expose for Gson. canShare needs a non-blank url or text, so a title
 * alone, or text that is only whitespace, cannot be shared.
 */
package com.lanmetra.util;

import com.google.gson.annotations.Expose;

/** What a share action sends: a title, a text and a link. */
public class SharingData {
    @Expose
    public String title;
    @Expose
    public String text;
    @Expose
    public String url;

    public boolean canShare() {
        return StringUtil.hasText(url) || StringUtil.hasText(text);
    }
}
