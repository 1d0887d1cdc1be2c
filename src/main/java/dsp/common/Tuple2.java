/*
 * Pairs two values compared by content, so equal pairs act as one map key.
 */
package dsp.common;

import java.util.Objects;

/**
 * A pair of values with value equality, usable as a map key.
 */
public class Tuple2<A, B> {
    /**
     * Changing either field after use as a map key changes hashCode and loses the entry.
     */
    public A first;
    public B second;

    public Tuple2(A first, B second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Tuple2)) {
            return false;
        }
        // Nulls match nulls, and type arguments are not checked.
        Tuple2<?, ?> other = (Tuple2<?, ?>) o;
        return Objects.equals(first, other.first) && Objects.equals(second, other.second);
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second);
    }
}
