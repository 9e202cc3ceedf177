/*
 * Fixes every subclass request to GET, passing its path and parser up.
 */
package unnamed;

abstract class ApiRequest<T> extends Request<T> {

    ApiRequest(String aUrl, ResponseParser<T> aParser) {
        super(aUrl, "GET", aParser);
    }
}
