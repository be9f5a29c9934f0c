// Stand-in for the headless-JS media browser library's task config (a React Native HeadlessJsTaskConfig).
package U4;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;

public class a_2 extends HeadlessJsTaskConfig {
    public a_2(String taskKey, WritableMap data, long timeout, boolean allowedInForeground) {
        super(taskKey, data, timeout, allowedInForeground);
    }
}
