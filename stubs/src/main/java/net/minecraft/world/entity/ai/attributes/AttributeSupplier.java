package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for Minecraft's AttributeSupplier: attribute names and base values. */
public class AttributeSupplier {
    public static Builder builder() {
        return new Builder();
    }

    /**
     * There is no build() here; the game's builder builds an AttributeSupplier.
     */
    public static class Builder {
        private final Map<String, Double> values = new LinkedHashMap<>();

        public Builder add(String attribute, double value) {
            values.put(attribute, value);
            return this;
        }

        @Override
        public String toString() {
            return values.toString();
        }
    }
}
