/*
 * Fills an ApplicationStructure's navigation items from XML by pulling through the document and
 * turning each navigationItem start tag into one NavigationItem. The title attribute becomes the
 * item's title. All other attributes are gathered as string properties in a JSON object, which is
 * passed to NavigationHandler.CreateHandler along with its type when it has one.
 */
package core;

import android.util.Xml;

import com.google.gson.JsonObject;
import com.lanmetra.thechurchapp.ApplicationStructure;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;

/** Reads <structure><navigationItem title="..." type="..." .../></structure>: attributes other than title form the handler. */
public class XmlStructureParser {
    public void parse(String xml, ApplicationStructure target) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        // Any existing list is replaced first, so if parsing throws midway, the list holds the
        // items read up to that point.
        target.navigationItems = new ArrayList<>();
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            // Nesting is ignored: a navigationItem anywhere in the document is taken, and every
            // other tag is skipped.
            if (event != XmlPullParser.START_TAG || !"navigationItem".equals(parser.getName())) continue;
            String title = null;
            JsonObject handler = new JsonObject();
            for (int i = 0; i < parser.getAttributeCount(); i++) {
                // Attribute values stay strings, so count="3" becomes "3" in the JSON.
                if ("title".equals(parser.getAttributeName(i))) title = parser.getAttributeValue(i);
                else handler.addProperty(parser.getAttributeName(i), parser.getAttributeValue(i));
            }
            NavigationItem item = new NavigationItem();
            item.title = title;
            // An item without a type is still added, without a handler and possibly without a
            // title.
            if (handler.has("type")) item.navigationHandler = NavigationHandler.CreateHandler(handler.get("type").getAsString(), handler.toString());
            target.navigationItems.add(item);
        }
    }
}
