/*
 * Carries one metric event: type, subtype, action, context, id and string properties.
 */
package com.lanmetra.thechurchapp.dataObjects;

import java.util.Map;

public class MetricData {
    public String type;
    public String subtype;
    public String action;
    public String context;
    public String id;
    public Map<String, String> properties;
}
