// Stand-in for the Hytale server, which cannot be had here: written from what FenmenexVault calls, not the real API.
package com.hypixel.hytale.codec.builder;

import com.hypixel.hytale.codec.KeyedCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** Builds an object from an event's key/value data: a new object, then the setter of each key present. */
public class BuilderCodec<T> {
    private final Supplier<T> factory;
    private final List<Field<T, ?>> fields;

    private BuilderCodec(Supplier<T> factory, List<Field<T, ?>> fields) {
        this.factory = factory;
        this.fields = fields;
    }

    public static <T> Builder<T> builder(Class<T> type, Supplier<T> factory) {
        return new Builder<>(factory);
    }

    /** Host side: decodes the data that a client event carries. */
    public T decode(Map<String, String> data) {
        T value = factory.get();
        for (Field<T, ?> field : fields) field.apply(value, data);
        return value;
    }

    private record Field<T, F>(KeyedCodec<F> codec, BiConsumer<T, F> setter) {
        void apply(T value, Map<String, String> data) {
            if (data.containsKey(codec.getKey())) setter.accept(value, codec.getCodec().decode(data.get(codec.getKey())));
        }
    }

    public static class Builder<T> {
        private final Supplier<T> factory;
        private final List<Field<T, ?>> fields = new ArrayList<>();

        private Builder(Supplier<T> factory) { this.factory = factory; }

        public <F> Builder<T> append(KeyedCodec<F> codec, BiConsumer<T, F> setter, Function<T, F> getter) {
            fields.add(new Field<>(codec, setter));
            return this;
        }

        /** Closes the field that append() opened. */
        public Builder<T> add() { return this; }

        public BuilderCodec<T> build() { return new BuilderCodec<>(factory, List.copyOf(fields)); }
    }
}
