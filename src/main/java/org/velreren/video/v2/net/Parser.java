/*
 * Turns a response string into a typed result, reporting failure as IOException.
 */
package org.velreren.video.v2.net;

import java.io.IOException;

public interface Parser<T> {
    T parse(String json) throws IOException;
}
