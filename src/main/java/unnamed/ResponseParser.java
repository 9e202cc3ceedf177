/*
 * Turns a response stream into a typed result; HttpRequest calls it on 200 responses.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

interface ResponseParser<T> {
    T parse(InputStream in) throws IOException;
}
