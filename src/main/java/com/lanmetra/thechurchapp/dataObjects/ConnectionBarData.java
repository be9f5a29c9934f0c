/*
 * Keeps the connection bar's visibility, expansion, expandability and text for data binding; each
 * setter only stores its value.
 */
package com.lanmetra.thechurchapp.dataObjects;

import androidx.databinding.BaseObservable;

/** The connection bar's state, observed by the views bound to it. */
public class ConnectionBarData extends BaseObservable {
    /**
     * All four fields stay false or null until their setter runs.
     */
    private boolean visible;
    private boolean expanded;
    private boolean expandable;
    private String text;

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public void setExpandable(boolean expandable) {
        this.expandable = expandable;
    }

    public void setText(String text) {
        this.text = text;
    }
}
