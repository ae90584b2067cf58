// Stand-in for the APICloud host's synchronous return value.
package com.uzmap.pkg.uzcore.uzmodule;

public class ModuleResult {

    private final Object value;

    public ModuleResult(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
