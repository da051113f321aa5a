/*
 * A raw HashMap subtype that adds no state or behaviour.
 */
package belnodor.config;

import java.util.HashMap;

public final class ClassMapTable extends HashMap {

    private static final long serialVersionUID = 1L;
}
