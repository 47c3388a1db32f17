package kd.bos.dataentity.utils;

import java.util.UUID;

/**
 * Stand-in for the platform's short id: a new unique 16-character id, taken from a random UUID.
 */
public final class Uuid16 {
    private final String value;

    private Uuid16(String value) {
        this.value = value;
    }

    public static Uuid16 create() {
        return new Uuid16(UUID.randomUUID().toString().replace("-", "").substring(0, 16));
    }

    @Override
    public String toString() {
        return value;
    }
}
