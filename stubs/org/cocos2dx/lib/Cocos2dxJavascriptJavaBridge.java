// Stand-in for the Cocos2d-x engine's JS side: prints each script and keeps it for a run to read.
package org.cocos2dx.lib;

import java.util.ArrayList;
import java.util.List;

public class Cocos2dxJavascriptJavaBridge {
    public static final List<String> scripts = new ArrayList<>();

    public static int evalString(String script) {
        System.out.println("JS <- " + script);
        scripts.add(script);
        return 0;
    }
}
