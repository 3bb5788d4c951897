package obp2.events;

import java.util.Collections;
import java.util.List;

import obp2.core.IConfiguration;

/**
 * The result of checking a property, with the path that shows a violation when one is kept.
 */
public class PropertyEvent {

    private final Object source;
    private final boolean verified;
    private final String name;
    private final List<IConfiguration> counterExample;

    /**
     * @param source who checked the property
     * @param verified whether the property holds
     * @param name the property's name
     * @param counterExample the path to the violation, or null when the storage kept none
     */
    public PropertyEvent(Object source, boolean verified, String name, List<IConfiguration> counterExample) {
        this.source = source;
        this.verified = verified;
        this.name = name;
        this.counterExample = counterExample;
    }

    /** Returns whether the property holds */
    public boolean isVerified() {
        return verified;
    }

    /** Returns the property's name */
    public String getName() {
        return name;
    }

    /** Returns the path to the violation, empty when none was kept */
    public List<IConfiguration> getCounterExample() {
        return counterExample == null ? Collections.emptyList() : counterExample;
    }
}
