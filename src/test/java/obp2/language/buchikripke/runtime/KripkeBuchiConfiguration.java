/*
 * Test-only stand-in of the optional plug-in's configuration, which Execution recognises by its
 * class name.
 */
package obp2.language.buchikripke.runtime;

import obp2.core.IConfiguration;

public record KripkeBuchiConfiguration(String name) implements IConfiguration {
    @Override
    public String toString() {
        return name;
    }
}
