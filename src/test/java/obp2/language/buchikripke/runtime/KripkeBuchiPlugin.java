/*
 * Test-only stand-in of the optional plug-in that Execution looks up by name: the nodes of the
 * example's graph whose name ends with '*' are the accept-all configurations.
 */
package obp2.language.buchikripke.runtime;

import java.util.Set;

import obp2.example.GraphModule;

public class KripkeBuchiPlugin {

    /** Fills acceptAll with the accept-all configurations and tells whether configuration is one */
    public static boolean isInAcceptAll(Object configuration, Object module, Set<Object> acceptAll) {
        for (String node : ((GraphModule) module).edges.keySet()) {
            if (node.endsWith("*"))
                acceptAll.add(node);
        }
        return acceptAll.contains(configuration.toString());
    }
}
